/*
 * Decrypts a course's files stored under a directory on disk: JSON documents and per-video key
 * files are read whole, decrypted with AES/CBC/PKCS5Padding, and returned as text or written to a
 * temporary file. The key comes from a native call given the file's relative name and the course
 * id, and the IV from a separate native call; each string is hashed with SHA-1 and cut to 16
 * bytes. One shared instance is created through getInstance, and the static course id and
 * directory it stores are read by the later calls.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class CourseDecryptManager {
	
	public static CourseDecryptManager sInstance;

	private static String mBasePath = "";
	private static File courseFile;	
	private static String courseId ;
	
	/**
	 * Only the first call stores its arguments; later calls return that same instance, and their
	 * arguments have no effect.
	 */
	public static synchronized CourseDecryptManager getInstance(Context context, String courseID, String path) {
        if (sInstance == null) {
        	courseId = courseID;
        	mBasePath = context.getCacheDir().getAbsolutePath();
        	courseFile = new File(path);
            sInstance = new CourseDecryptManager();
        }
        return sInstance;
    }	

	public String getJsonById(String id) throws IOException, InvalidKeyException,NoSuchAlgorithmException,
					NoSuchPaddingException {
		// The name "<id>.json" is both the file under the course directory and the name the key is
		// derived from, so the two must match.
		File f = new File(courseFile, id + ".json");
		FileInputStream fileInputStream = new FileInputStream(f);
		byte[] data = IOUtils.toByteArray(fileInputStream);
		// A failed decryption yields an empty array, so this returns an empty string rather than
		// throwing.
		return new String(decryptCourseContent(data, id + ".json"), "UTF-8");						
	}
	
	public Uri getVideoIndexFilePath(String videoId){
		File videoFile = new File(courseFile.getAbsolutePath() + File.separator + videoId + File.separator + "index.m3u8");
		return Uri.fromFile(videoFile);
	}
	
	public void deleteTempFile(String path) {
		// This uses the same "key" to "tem" mapping as getKey, so passing the key path removes the
		// decrypted copy getKey wrote; String.replace changes every "key" in the path, not only
		// the file name.
		String tempPath = path.replace("key", "tem");
		File tempFile = new File(tempPath);
		if (tempFile.exists()) {
			tempFile.delete();
		}
	}
	
	public RandomAccessFile getKey(String path) {
		RandomAccessFile key = null;
		// Example: ".../c1/v7/key.dat" gives v ".../c1/v7" and videoId "v7", so the key is derived
		// from "v7/key.dat".
		String v = path.replace("/key.dat", "");
		String videoId = v.substring(v.lastIndexOf("/")+1, v.length());
        try {					
			File f = new File(path);
			String tempPath = path.replace("key", "tem");
			File tempFile = new File(tempPath);
			FileInputStream fileInputStream = new FileInputStream(f);	
			byte[] data = decryptCourseContent(IOUtils.toByteArray(fileInputStream), videoId + "/key.dat");
			// The decrypted key is written to disk so it can be handed out as a RandomAccessFile;
			// on decryption failure this writes an empty file.
			FileUtils.writeByteArrayToFile(tempFile, data);
			key = new RandomAccessFile(tempFile, "r");
		} catch (Exception e) {
			e.printStackTrace();
		}
        return key;
	}
	
	native public String getCourseContentDecryptKeyFromJNI(String s, String id);
	native public String getCourseEncryptedIVFromJNI();
	static {
		System.loadLibrary("hello-jni");
	}
	
	private byte[] decryptCourseContent(byte[] data, String fileName) throws UnsupportedEncodingException {
		byte[] decryptedData;
		try
		{
			Cipher encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The key differs per file name, while the IV is the same for every file.
			encryptCipher.init(Cipher.DECRYPT_MODE, getBookContentDecryptKey(fileName), new IvParameterSpec(getEncryptedIV()));
			decryptedData = encryptCipher.doFinal(data);
			
		}catch (Exception e)
		{
			e.printStackTrace();
			// Any cipher or key error, including bad padding from a wrong key, is swallowed and
			// becomes an empty result.
			decryptedData = "".getBytes("UTF-8");
		}
		return decryptedData;
	}
	
	private SecretKeySpec getBookContentDecryptKey(String fileName)
	{
		byte[] key = null;
		try {
			// If UTF-8 or SHA-1 is unavailable, key stays null and the SecretKeySpec constructor
			// below throws, which decryptCourseContent catches.
			key = getCourseContentDecryptKeyFromJNI(fileName, courseId).getBytes("UTF-8");
			
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			key = sha.digest(key);
			// SHA-1 gives 20 bytes; keeping the first 16 makes an AES-128 key.
			key = Arrays.copyOf(key, 16); // use only first 128 bit

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}		
		return new SecretKeySpec(key, "AES");
	
	}
	
	private byte[] getEncryptedIV()
	{
		String IV = getCourseEncryptedIVFromJNI();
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

		// A null IV makes the IvParameterSpec constructor throw, which decryptCourseContent turns
		// into an empty result.
		return null;
	}
	
}
