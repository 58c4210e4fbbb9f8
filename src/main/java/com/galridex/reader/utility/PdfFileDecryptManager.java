/*
 * Reads an encrypted book packed as a zip whose entry names are hex strings of AES-encrypted
 * readable names. On construction, each entry name is decrypted into a static map from readable
 * name to stored name. The getters look up entries through that map, decrypt their bytes with a
 * key derived natively from the readable name and the book id, and return text or bytes. The zip,
 * its path and the map are static and are set up by the first getInstance. destroyInstance removes
 * the extracted book.pdf, closes the zip and drops the instance, so the next getInstance opens the
 * zip again.
 */
package com.galridex.reader.utility;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public class PdfFileDecryptManager {
	
	private static PdfFileDecryptManager sInstance;
	private static ZipFile bookFile; 
	private String bookId;
	private static Map<String, String> sfilesMap = new HashMap<String, String>();
	private static String bookPath = "";
	
	/**
	 * Only the first call after start-up or after destroyInstance opens the zip; if opening fails,
	 * bookFile stays null and the constructor's exception is caught, leaving the map unfilled.
	 */
	public static synchronized PdfFileDecryptManager getInstance(Context context, String bookId, String path) {
        if (sInstance == null) {
        	bookPath = path;
        	try {
				bookFile = new ZipFile(new File(path));
			} catch (ZipException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
            sInstance = new PdfFileDecryptManager(bookId);
        }
        return sInstance;
    }	
	
	
	/**
	 * Deletion uses the stored entry name found through the zip, so this must run while the zip is
	 * still open.
	 */
	public static synchronized void destroyInstance(Context context) {
		if (bookFile != null) {
			if (sfilesMap != null)
            {
            	ZipEntry entry = bookFile.getEntry(sfilesMap.get("documents/book.pdf"));
            	if (entry != null)
            	{
            		// This is the same location getBookPath writes to: the zip's directory plus
            		// the stored hex entry name.
            		File outputFile = new File(bookPath.substring(0, bookPath.lastIndexOf("/")), entry.getName());
            		if (outputFile.exists()) {
            			outputFile.delete();
					}            		
            	}
            }
		}
		if (bookFile != null) {
			try {
				bookFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bookFile = null;
		}
		// sfilesMap is left as it is, so names from this book stay in it.
		sInstance = null;		
	}
	
	native public String getBookContentDecryptKeyFromJNI(String s, String id);
	native public String generateFilenameDecryptKeyFromJNI(String s);
	native public String getEncryptedIVFromJNI();
	native public String getPdfEncryptionKeyFromJni(String registrationKey);
	static {
		System.loadLibrary("hello-jni");
	}
	
	public PdfFileDecryptManager(String bookId)
	{
		try
		{
			this.bookId = bookId;

			Cipher decrypCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			decrypCipher.init(Cipher.DECRYPT_MODE, generateFilenameDecryptKey(), new IvParameterSpec(Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(getEncryptedIV()), 16)));

			// map each decrypted (readable) entry name to its hex-encoded name in the zip

			ZipEntry entry = null;
			Enumeration<? extends ZipEntry> entries = bookFile.entries();
			String oldFileName, decryptedfileName;
			// One filename key, derived from the book id alone, is reused for every entry.
			SecretKeySpec filenameDecrypKey = getFileNameEncryptedKey();

			while (entries.hasMoreElements())
			{
				entry = entries.nextElement();

				oldFileName = entry.getName();

				// A name that fails to decrypt maps to null; HashMap keeps a single null key, so
				// each later failure overwrites the earlier one.
				decryptedfileName = decryptFileName(oldFileName, filenameDecrypKey);

				sfilesMap.put(decryptedfileName, oldFileName);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	private String decryptFileName(String fileName, SecretKeySpec secretKeySpec) throws UnsupportedEncodingException {
		String decryptedFilename = null;

		try
		{
			Cipher encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			encryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(getEncryptedIV()));

			// Entry names are hex text, so they are turned back into ciphertext bytes before
			// decryption, and the result is read as UTF-8.
			decryptedFilename = new String(encryptCipher.doFinal(hexStringToByteArray(fileName)), "UTF-8");

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return decryptedFilename;
	}

	// converting hex string to byte array
	private byte[] hexStringToByteArray(String s)
	{
		// Example: "0aff" gives {0x0a, (byte)0xff}, each pair being the high digit shifted left by
		// 4 plus the low digit. An odd length makes charAt(i + 1) throw on the last pair, and a
		// non-hex character gives digit -1, which changes the byte without raising an error.
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	private byte[] decryptBookContent(byte[] data, String fileName) throws UnsupportedEncodingException {
		byte[] decryptedData;
		try
		{
			Cipher encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The key depends on the readable name and the book id; the IV is the SHA-1 of the
			// native IV string cut to 16 bytes, the same for every entry.
			encryptCipher.init(Cipher.DECRYPT_MODE, getBookContentDecryptKey(fileName), new IvParameterSpec(getEncryptedIV()));

			decryptedData = encryptCipher.doFinal(data);

		}catch (Exception e)
		{
			e.printStackTrace();
			// Failures yield an empty array, so getToc, getMeta and getDocument return empty
			// content instead of throwing.
			decryptedData = "".getBytes("UTF-8");
		}

		return decryptedData;
	}

	private byte[] getEncryptedIV()
	{
		String IV = getEncryptedIVFromJNI();
		try
		{
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			byte[] digestOfIV = sha.digest(IV.getBytes("UTF-8"));
			digestOfIV = Arrays.copyOf(digestOfIV, 16);
			return digestOfIV;
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	private SecretKeySpec getBookContentDecryptKey(String fileName)
	{
		byte[] key = null;
		try {
			key = getBookContentDecryptKeyFromJNI(fileName, bookId).getBytes("UTF-8");
			
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			key = sha.digest(key);
			// The 20-byte SHA-1 digest is cut to 16 bytes for AES-128.
			key = Arrays.copyOf(key, 16); // use only first 128 bit

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}		
		return new SecretKeySpec(key, "AES");
	
	}
	
	/**
	 * Derives the same key as generateFilenameDecryptKey, but when hashing fails it builds the
	 * spec from null, which throws IllegalArgumentException.
	 */
	private SecretKeySpec getFileNameEncryptedKey() {
		byte[] key = null;

		try
		{
			key = generateFilenameDecryptKeyFromJNI(bookId).getBytes("UTF-8");
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			key = sha.digest(key);
			key = Arrays.copyOf(key, 16); // use only first 128 bit

		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		return new SecretKeySpec(key, "AES");
	}
	
	/**
	 * Same derivation as getFileNameEncryptedKey, but it declares its failures instead of catching
	 * them.
	 */
	private SecretKeySpec generateFilenameDecryptKey() throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		byte[] key = null;
		
		key = generateFilenameDecryptKeyFromJNI(bookId).getBytes("UTF-8");

		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		key = sha.digest(key);
		key = Arrays.copyOf(key, 16); // use only first 128 bit

		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		return secretKeySpec;
	}
	
	public String getToc() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		// Looks up the stored name for "toc.json"; the same readable name is then used to derive
		// the key.
		InputStream is = bookFile.getInputStream(bookFile.getEntry(sfilesMap.get("toc.json")));
		
		try {
			byte[] data = IOUtils.toByteArray(is);
			return new String(decryptBookContent(data, "toc.json"), "UTF-8");
		} finally {
			is.close();
		}
	}
	
	public String getMeta() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		InputStream is = bookFile.getInputStream(bookFile.getEntry(sfilesMap.get("meta.json")));
		
		try {
			byte[] data = IOUtils.toByteArray(is);
			return new String(decryptBookContent(data, "meta.json"), "UTF-8");
		} finally {
			is.close();
		}
	}
	
	public byte[] getDocument(String docId) throws IOException {
		// docId is the name under documents/ without the .pdf suffix.
		InputStream is = bookFile.getInputStream(bookFile.getEntry(sfilesMap.get("documents/" + docId + ".pdf")));
		
		try {
			byte[] data = IOUtils.toByteArray(is);
			return decryptBookContent(data, "documents/" + docId + ".pdf");
		} finally {
			is.close();
		}
	}
	
	/**
	 * Copies the "documents/book.pdf" entry byte for byte, without decryptBookContent, into the
	 * zip's directory under its stored name, and reuses that file if it already exists. On a copy
	 * error the partial file is deleted, but its path is still returned.
	 */
	public String getBookPath()
	{
		ZipEntry entry = bookFile.getEntry(sfilesMap.get("documents/book.pdf"));
		File outputFile = new File(bookPath.substring(0, bookPath.lastIndexOf("/")), entry.getName());
		if (outputFile.exists()) {
			return outputFile.getAbsolutePath();
		}
		else
		{
			InputStream zin = null;
			FileOutputStream outputStream = null;
			try {
				zin = bookFile.getInputStream(entry);
				outputStream = new FileOutputStream(outputFile);
				IOUtils.copy(zin, outputStream);
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				IOUtils.closeQuietly(outputStream);
				outputFile.delete();
			} finally {
				IOUtils.closeQuietly(zin);
				IOUtils.closeQuietly(outputStream);
			}
		}
		return outputFile.getAbsolutePath();
	}
	
	
	public String getPdfKey(String registrationKey)
	{
		// Returns the native result unchanged.
		return getPdfEncryptionKeyFromJni(registrationKey);
	}
	
	/**
	 * Copies in 2048-byte chunks until the end of the stream; any exception ends the copy
	 * silently, and the streams stay open.
	 */
	public void CopyStream(InputStream is,OutputStream os)
    {
        try
        {
            byte[] bytes=new byte[2048];
            while(true)
            {
                int count=is.read(bytes, 0, 2048);
                if(count==-1)
                    return;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
    }
	

}
