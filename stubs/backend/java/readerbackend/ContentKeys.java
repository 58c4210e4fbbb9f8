/*
 * Part of the backend stand-in (a stand-in for the app's backend API at https://reader.example/readerapi/,
 * which no registry serves): the keys of the book and course files it serves. They are the same
 * key strings that the hello-jni stand-in (stubs/hello-jni/hello-jni.c) gives the app's decrypt
 * managers, made from the same arguments, and the same AES/CBC encryption the managers undo
 * (key and IV: the first 16 bytes of the SHA-1 of the string).
 */
package readerbackend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class ContentKeys {

    private static final String PREFIX = "reader-keys/";

    private ContentKeys() {
    }

    /** getBookContentDecryptKeyFromJNI(fileName, bookId): one key per entry of a book. */
    static String bookContentKey(String fileName, String bookId) {
        return PREFIX + "content/" + bookId + "/" + fileName;
    }

    /** generateFilenameDecryptKeyFromJNI(bookId): the key of a book's entry names. */
    static String fileNameKey(String bookId) {
        return PREFIX + "names/" + bookId;
    }

    /** getEncryptedIVFromJNI(): the IV of the book containers. */
    static String bookIv() {
        return PREFIX + "iv";
    }

    /** getPdfEncryptionKeyFromJni(bookId): the password of a PDF book's documents/book.pdf. */
    static String pdfPassword(String bookId) {
        return PREFIX + "pdf/" + bookId;
    }

    /** getCourseContentDecryptKeyFromJNI(fileName, courseId): one key per file of a course. */
    static String courseContentKey(String fileName, String courseId) {
        return PREFIX + "course/" + courseId + "/" + fileName;
    }

    /** getCourseEncryptedIVFromJNI(): the IV of the course files. */
    static String courseIv() {
        return PREFIX + "course-iv";
    }

    /** A course file ("<id>.json", "<videoId>/key.dat") encrypted as CourseDecryptManager reads it. */
    static byte[] encryptCourseFile(String courseId, String fileName, byte[] plain) {
        return encrypt(courseContentKey(fileName, courseId), courseIv(), plain);
    }

    /** A book entry's content, encrypted with the key of its plain name. */
    static byte[] encryptBookEntry(String bookId, String plainName, byte[] plain) {
        return encrypt(bookContentKey(plainName, bookId), bookIv(), plain);
    }

    /** A book entry's name as the zip stores it: the hex of its encrypted UTF-8 bytes. */
    static String encryptedEntryName(String bookId, String plainName) {
        byte[] bytes = encrypt(fileNameKey(bookId), bookIv(), plainName.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * A book container (.spk, the layout BookDecryptManager and PdfFileDecryptManager read): a zip
     * whose entry names are encrypted, each entry's content encrypted with its own key. Entries in
     * stored are kept as they are (under an encrypted name), such as a PDF book's password-protected
     * documents/book.pdf.
     */
    static byte[] bookContainer(String bookId, Map<String, byte[]> encrypted, Map<String, byte[]> stored)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : encrypted.entrySet()) {
                zip.putNextEntry(new ZipEntry(encryptedEntryName(bookId, e.getKey())));
                zip.write(encryptBookEntry(bookId, e.getKey(), e.getValue()));
                zip.closeEntry();
            }
            for (Map.Entry<String, byte[]> e : stored.entrySet()) {
                zip.putNextEntry(new ZipEntry(encryptedEntryName(bookId, e.getKey())));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** AES/CBC/PKCS5Padding with key and IV cut from the SHA-1 of the two strings. */
    static byte[] encrypt(String keyString, String ivString, byte[] plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha1Of16(keyString), "AES"),
                    new IvParameterSpec(sha1Of16(ivString)));
            return cipher.doFinal(plain);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha1Of16(String s) throws GeneralSecurityException {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)), 16);
    }
}
