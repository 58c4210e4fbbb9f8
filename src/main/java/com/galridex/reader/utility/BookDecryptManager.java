/*
 * Gives a reader access to one encrypted book at a time through a single shared instance, in one
 * of two formats. getInstance opens the book as a zip whose entry names and contents are each
 * AES-encrypted, then builds a map from plain names to stored names so each V2 getter decrypts one
 * entry on demand. getInstanceV1 decrypts the whole file as one AES stream and unzips it up front
 * into VFS, putting documents into the in-memory ram file system and the rest into the app cache
 * folder, so V1 getters only read those copies. The static versionFlag, set by whichever factory
 * ran last, routes getAsset, getToc, getMeta, getDocument and getAudioVideoFile to the matching V1
 * or V2 method. A factory must run before any getter, and destroyInstance closes the zip, clears
 * the instance and deletes the cache.
 */
package com.galridex.reader.utility;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.webkit.WebResourceResponse;

import com.galridex.applicationlevel.ApplicationLevel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.VFS;

public class BookDecryptManager {


    /**
     * App cache folder path, set by both factories; V2 writes decrypted media under it and V1
     * unpacks non-document entries under mBasePath/bookId.
     */
    static private String mBasePath = "";
    /**
     * Holds "ram:" only after getInstanceV1, so V1 documents resolve into the in-memory VFS file
     * system, e.g. ram:/bookId/documents/1.xml.
     */
    static private String mDocsPath = "";
    private String bookId;
    /**
     * Maps each decrypted entry name, such as toc.json, to the hex-encoded name stored in the zip;
     * filled by the V2 constructor and read by every V2 getter, and static, so it is shared by all
     * instances.
     */
    private static Map<String, String> sfilesMap = new HashMap<String, String>();
    /**
     * The open book zip used by V2; it stays null in V1, and also if opening fails, in which case
     * the V2 constructor fails on entries() and the map gets no entries.
     */
    private static ZipFile bookFile;
    private static BookDecryptManager sInstance;
    /**
     * True after getInstance and false after getInstanceV1; the dispatch methods and
     * destroyInstance read it.
     */
    private static boolean versionFlag = true;

    public static synchronized  BookDecryptManager getInstance(Context context, String bookId, String bookFilePath)  {
        // Set even when an instance already exists, so a later call switches dispatch without
        // rebuilding the instance.
        versionFlag = true;
        if (sInstance == null) {
            mBasePath = context.getCacheDir().getAbsolutePath();
            try {
                // Opened before the constructor runs because the constructor enumerates bookFile;
                // on failure the error is only printed.
                bookFile = new ZipFile(new File(bookFilePath));
            } catch (ZipException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only the first call after destroyInstance builds an instance; later calls return it
            // unchanged whatever bookId or path they pass.
            sInstance = new BookDecryptManager(bookId);
        }
        return sInstance;
    }

    /**
     * Returns the current instance without any setup, or null if no factory has run since the last
     * destroyInstance.
     */
    public static synchronized BookDecryptManager getInstanceForImageZoom(){
        return sInstance;
    }

    public static synchronized BookDecryptManager getInstanceV1(Context context, String bookId, String bookFilePath) {
        versionFlag = false;
        if (sInstance == null) {
            ApplicationLevel mApp = ApplicationLevel.getInstance();
            mBasePath = context.getCacheDir().getAbsolutePath();
            mDocsPath = "ram:";
            // User id, organisation id and device id from ApplicationLevel and Utility feed the
            // native key string together with bookId.
            sInstance = new BookDecryptManager(mApp.getUserId_2(), mApp.getOrgId(), Utility.getDeviceId(context), bookId, bookFilePath);
        }
        return sInstance;
    }

    public static synchronized void destroyInstance(Context context) {

        // Cleared first, so the next factory call builds a fresh instance even if closing the zip
        // fails.
        sInstance = null;
        if (bookFile != null) {
            try {
                bookFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            bookFile = null;
        }
        // Picks the cleanup for the format opened last; V1 must also drop the in-memory ram file
        // system.
        if(versionFlag) {
            trimCache(context);
        }
        else {
            trimCacheV1(context);
        }
    }

    /**
     * Deletes the whole cache folder, the folder itself included, through deleteDir; any exception
     * is swallowed.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    public static void trimCacheV1(Context context) {
        try {
            // Delete files form physical folders in cache
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
            // Delete vfs files form ram folder in cache
            FileSystemManager fsManager = VFS.getManager();
            // Closing the ram file system discards every in-memory file the V1 constructor wrote,
            // such as the documents.
            FileObject fo = fsManager.resolveFile("ram:/");
            fsManager.closeFileSystem(fo.getFileSystem());
        } catch (Exception e) {
        }

    }

    /**
     * Deletes depth-first, children before their folder, since File.delete fails on a non-empty
     * folder. It stops at the first child that cannot be deleted and returns false, leaving the
     * rest in place. A plain file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {

        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Needs bookFile opened by getInstance. Each stored entry name is hex text of AES-CBC
     * ciphertext, decrypted with the filename key and the IV from getEncryptedIV. A name that
     * fails to decrypt is stored under a null key, and any exception stops the loop with the map
     * partly filled.
     */
    public BookDecryptManager(String bookId) {
        try {
            this.bookId = bookId;
            Cipher fileNameCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            fileNameCipher.init(Cipher.DECRYPT_MODE, generateFilenameDecryptKey(bookId), new IvParameterSpec(
                    Arrays.copyOf(MessageDigest.getInstance("SHA-1")
                            .digest(getEncryptedIV()), 16)));

            // Map decrypted entry names to the encrypted names stored in the zip
            Enumeration<? extends ZipEntry> zipEntries = bookFile.entries();
            SecretKeySpec secretKeySpec = getFileNameEncryptedKey();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                sfilesMap.put(decryptFileName(entry.getName(), secretKeySpec), entry.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public BookDecryptManager(String userId, String orgId, String deviceId, String bookId, String bookFilePath) {
        try {
            this.bookId = bookId;
            // The fixed IV string is hashed with SHA-1 and cut to 16 bytes, the AES block size the
            // IV spec needs.
            String IV = "IV_PLACEHOLDER";
            Cipher decryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptionCipher.init(Cipher.DECRYPT_MODE, generateKeyForDecryption(userId, orgId, deviceId, bookId), new IvParameterSpec(
                    Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(IV.getBytes("UTF-8")),
                            16)));

            // Unpack the decrypted zip into VFS; documents go to the ram file system
            CipherInputStream inputStream = new CipherInputStream(new FileInputStream(new File(bookFilePath)), decryptionCipher);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
            try {
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                if (!zipEntry.isDirectory()) {
                    FileObject fo;
                    FileObject root;
                    // Entries whose path contains documents/ go under mDocsPath, e.g.
                    // documents/1.xml to ram:/bookId/documents/1.xml; all others, e.g. toc.json,
                    // go to mBasePath/bookId/toc.json on disk.
                    if (zipEntry.getName().contains("documents/")) {
                        root = VFS.getManager().resolveFile(mDocsPath + "/" + bookId);
                        fo = VFS.getManager().resolveFile(mDocsPath + "/" + bookId + "/" + zipEntry.getName());
                    } else {
                        root = VFS.getManager().resolveFile(mBasePath + "/" + bookId);
                        fo = VFS.getManager().resolveFile(mBasePath + "/" + bookId + "/" + zipEntry.getName());
                    }
                    // An entry whose name leads out of its root, e.g. ../x, resolves outside the
                    // bookId folder and is skipped without being written.
                    if (!root.getName().isDescendent(fo.getName())) {
                        zipEntry = zipInputStream.getNextEntry();
                        continue;
                    }
                    OutputStream outputStream = fo.getContent().getOutputStream();
                    int len;
                    byte[] buf = new byte[2048];
                    // ZipInputStream.read returns -1 at the end of the current entry, so this
                    // copies exactly one entry.
                    while ((len = zipInputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }
                    // Closing the content also closes the stream from getOutputStream, so the file
                    // is complete before the next entry.
                    fo.getContent().close();
                }
                zipEntry = zipInputStream.getNextEntry();
            }
            } finally {
                // Closing the zip stream also closes the cipher and file streams beneath it.
                zipInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SHA-1 of the native IV string gives 20 bytes; the first 16 form the AES IV. It returns null
     * if hashing fails, and building an IvParameterSpec from null then throws.
     */
    private byte[] getEncryptedIV() {
        String encryptionKey = getEncryptedIVFromJNI();
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(encryptionKey.getBytes("UTF-8")), 16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each entry has its own key, derived from the native key string for fileName and bookId,
     * while all entries share the IV from getEncryptedIV. On any failure it returns an empty
     * array, so the text getters yield an empty string instead of an exception.
     */
    private byte[] decryptBookContent(byte[] data, String fileName) throws UnsupportedEncodingException {
        byte[] b = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, getBookContentDecryptKey(fileName), new IvParameterSpec(getEncryptedIV()));
            b = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            b = "".getBytes("UTF-8");
        }

        return b;
    }


    /**
     * Returns null when decryption fails, e.g. with a wrong key or bad padding.
     */
    private String decryptFileName(String fileName, SecretKeySpec keySpec) throws UnsupportedEncodingException {
        String decryptedFileName = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(getEncryptedIV()));
            decryptedFileName = new String(cipher.doFinal(hexStringToByteArray(fileName)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedFileName;

    }

    /**
     * Same derivation as generateFilenameDecryptKey, but errors are only printed; if key stays
     * null, the SecretKeySpec constructor throws.
     */
    private SecretKeySpec getFileNameEncryptedKey() {
        byte[] key = null;
        try {
            key = generateFilenameDecryptKeyFromJNI(bookId).getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Two hex characters make one byte, high digit first: "4a0f" gives (4<<4)+10 = 74 = 0x4a, then
     * (0<<4)+15 = 0x0f. With an odd length, charAt(i + 1) throws on the last pair.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * The native key string depends on both the plain entry name and bookId, and it is hashed to
     * 16 bytes like the other keys.
     */
    private SecretKeySpec getBookContentDecryptKey(String fileName) {
        byte[] key = null;
        try {
            key = getBookContentDecryptKeyFromJNI(fileName, bookId).getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return new SecretKeySpec(key, "AES");
    }

    private SecretKeySpec generateFilenameDecryptKey(String bookId) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        byte[] key = generateFilenameDecryptKeyFromJNI(bookId).getBytes("UTF-8");
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        key = sha.digest(key);
        key = Arrays.copyOf(key, 16);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        return secretKeySpec;
    }


    private SecretKeySpec generateKeyForDecryption(String userid, String orgid, String deviceId, String bookId) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        // The native method takes the ids in the order user, device, book, organisation, which
        // differs from this method's parameter order.
        byte[] key = stringFromJNI(userid, deviceId, bookId, orgid).getBytes("UTF-8");
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        key = sha.digest(key);
        key = Arrays.copyOf(key, 16);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        return secretKeySpec;
    }


    public String getTocV2() throws IOException, java.security.InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        // The map turns the plain name into the stored one; a name missing from the map gives
        // getEntry(null), which throws NullPointerException.
        InputStream in = bookFile.getInputStream(bookFile.getEntry(sfilesMap.get("toc.json")));
        byte[] entryContentEnc;
        try {
            entryContentEnc = IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
        // The plain name, not the stored one, selects the content key.
        return new String(decryptBookContent(entryContentEnc, "toc.json"), "UTF-8");
    }

    public String getMetaV2() throws IOException, java.security.InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        InputStream in = bookFile.getInputStream(bookFile.getEntry(sfilesMap.get("meta.json")));
        byte[] entryContent;
        try {
            entryContent = IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
        return new String(decryptBookContent(entryContent, "meta.json"), "UTF-8");
    }

    @SuppressLint("NewApi")
    @TargetApi(11)
    public WebResourceResponse getAssetV2(String url) {
        WebResourceResponse webResourceResponse = null;
        try {
            // The part after the reader API prefix is the plain entry name, e.g. images/a.png; a
            // url without that prefix throws on [1] and the method returns null.
            String fileName = url.split("https://reader.example/readerapi/")[1];
            if (sfilesMap.get(fileName) == null)
                return null;
            InputStream in = bookFile.getInputStream(bookFile.getEntry(sfilesMap.get(fileName)));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, getBookContentDecryptKey(fileName), new IvParameterSpec(getEncryptedIV()));
            // The stream is handed to the response unread and is decrypted only as it is read.
            CipherInputStream cipherInputStream = new CipherInputStream(in, cipher);
            webResourceResponse = new WebResourceResponse(Utility.getMimeType(fileName),
                    "UTF-8", cipherInputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return webResourceResponse;
    }

    public String getDocumentV2(String documentId) throws IOException {
        // Documents are stored as documents/<id>.xml, e.g. id 7 gives documents/7.xml.
        InputStream in = bookFile.getInputStream(bookFile.getEntry(sfilesMap.get("documents/" + documentId + ".xml")));
        byte[] entryContent;
        try {
            entryContent = IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
        return new String(decryptBookContent(entryContent, "documents/" + documentId + ".xml"), "UTF-8");
    }

    public byte[] getFontV2(String fontName) throws IOException {
        InputStream in = bookFile.getInputStream(bookFile.getEntry(sfilesMap.get("font/" + fontName)));
        byte[] entryContent;
        try {
            entryContent = IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
        return decryptBookContent(entryContent, "font/" + fontName);
    }


    public File getAudioVideoFileV2(String uri) {

        // Drops one leading slash, e.g. /video/a.mp4 becomes video/a.mp4, which is the plain map
        // key.
        if (uri.startsWith("/")) {
            uri = uri.substring(1, uri.length());
        }

        // write decrypted file into /cache/bookId/video/ folder
        File f = new File(mBasePath + File.separator + bookId + File.separator + "video" + File.separator);
        if (!f.exists()) {
            // Creates mBasePath/bookId/video along with any missing parents.
            f.mkdirs();
        }
        InputStream in = null;
        CipherInputStream cipherInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            in = bookFile.getInputStream(bookFile.getEntry(sfilesMap.get(uri)));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, getBookContentDecryptKey(uri), new IvParameterSpec(getEncryptedIV()));
            cipherInputStream = new CipherInputStream(in, cipher);

            // Only the second path part is kept, so video/a.mp4 lands in cache/bookId/video/a.mp4
            // whatever the first folder is called.
            fileOutputStream = new FileOutputStream(f + File.separator
                    + uri.split("/")[1]);
            Utility.CopyStream(cipherInputStream, fileOutputStream);
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
            IOUtils.closeQuietly(cipherInputStream);
            IOUtils.closeQuietly(in);
        }
        try {
            // The path is returned whether or not the copy above succeeded.
            return new File(f + File.separator + uri.split("/")[1]);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            // No file name after the folder: a path that does not exist, so the server answers 403.
            return new File(f, uri);
        }
    }

    public String getTocV1() throws IOException, java.security.InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        // The V1 constructor unpacked non-document entries in plain form to mBasePath/bookId, so
        // this reads text with no decryption.
        FileObject fo = VFS.getManager().resolveFile(mBasePath + "/" + bookId + "/" + "toc.json");
        InputStream in = fo.getContent().getInputStream();
        String toc;
        try {
            toc = IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
        return toc;
    }

    public String getMetaV1() throws IOException, java.security.InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        FileObject fo = VFS.getManager().resolveFile(mBasePath + "/" + bookId + "/" + "meta.json");
        InputStream in = fo.getContent().getInputStream();
        String toc;
        try {
            toc = IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
        return toc;
    }

    @SuppressLint("NewApi")
    @TargetApi(11)
    public WebResourceResponse getAssetV1(String url) {
        WebResourceResponse webResourceResponse = null;
        try {
            String fileName = url.split("https://reader.example/readerapi/")[1];
            // Reads the plain file the V1 constructor wrote; any failure, including a missing file
            // or prefix, yields null.
            FileObject fo = VFS.getManager().resolveFile(mBasePath + "/" + bookId + "/" + fileName);
            InputStream in = fo.getContent().getInputStream();
            webResourceResponse = new WebResourceResponse(Utility.getMimeType(fileName),
                    "UTF-8", in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return webResourceResponse;
    }

    public String getDocumentV1(String documentId) throws IOException {

        // V1 documents live in the ram file system, so they exist only until trimCacheV1 closes
        // it.
        FileObject fo = VFS.getManager().resolveFile(mDocsPath + "/" + bookId + "/documents/" + documentId + ".xml");
        InputStream in = fo.getContent().getInputStream();
        String doc;
        try {
            doc = IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
        return doc;
    }

    public byte[] getFontV1(String fontName) throws IOException {

        // Fonts are read as plain bytes from the disk copy the V1 constructor made.
        FileObject fo = VFS.getManager().resolveFile(mBasePath + "/" + bookId + "/font/" + fontName);
        InputStream entryContent = fo.getContent().getInputStream();
        try {
            return  IOUtils.toByteArray(entryContent);
        } finally {
            entryContent.close();
        }
    }

    public File getAudioVideoFileV1(String uri) throws IOException {

        // uri is joined without a separator, so it must start with one, e.g. "/video/a.mp4".
        // Nothing is decrypted here; the V1 constructor already wrote the file. A uri that leaves
        // the book's folder, e.g. "/../../shared_prefs/x.xml", throws.
        File bookFolder = new File(mBasePath + File.separator + bookId);
        File file = new File(mBasePath + File.separator + bookId + uri);
        // Appending the separator rejects the book folder itself and any sibling sharing its
        // prefix: with bookId 12, /cache/123/a does not start with /cache/12/.
        if (!file.getCanonicalPath().startsWith(bookFolder.getCanonicalPath() + File.separator)) {
            throw new IOException("Not a file of this book: " + uri);
        }
        return file;
    }


    /**
     * These four native methods return the strings from which every key and IV here is derived.
     */
    public native String stringFromJNI(String userId, String deviceId, String bookId, String orgId);

    public native String getBookContentDecryptKeyFromJNI(String fileName, String bookId);

    public native String getEncryptedIVFromJNI();

    public native String generateFilenameDecryptKeyFromJNI(String bookId);


    /**
     Static code block to load native library
     */

    static {
        // Runs once when the class loads, before any native call; if the library is missing,
        // loading the class fails with UnsatisfiedLinkError.
        System.loadLibrary("hello-jni");
    }


    public WebResourceResponse getAsset(String url){

        // Uses V1 when the last factory was getInstanceV1, otherwise V2; getToc, getMeta and
        // getDocument dispatch the same way.
        return (!versionFlag)?getAssetV1(url):getAssetV2(url);
    }

    public String getToc() throws java.security.InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {

        return (!versionFlag)?getTocV1():getTocV2();
    }

    public String getMeta() throws java.security.InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        return (!versionFlag)?getMetaV1():getMetaV2();
    }

    public String getDocument(String documentId) throws IOException {

        return (!versionFlag)?getDocumentV1(documentId):getDocumentV2(documentId);
    }

    /**
     * In V1, a uri outside the book folder throws IOException, which is printed, and null is
     * returned.
     */
    public File getAudioVideoFile(String uri) {

        File file = null;
        if(!versionFlag){
                try {
                    file = getAudioVideoFileV1(uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }else{
            file = getAudioVideoFileV2(uri);
        }
        return file;
    }
}
