/*
 * Stand-in for the native library "hello-jni" that the app's three decrypt managers load
 * (System.loadLibrary("hello-jni") in BookDecryptManager, PdfFileDecryptManager and
 * CourseDecryptManager). The original library is not part of the project, so this one makes new
 * key strings for this project from the arguments the app passes; the managers turn each string
 * into an AES key or IV with SHA-1. The backend stand-in (stubs/backend, ContentKeys.java) makes
 * the same strings to encrypt the books and courses it serves.
 *
 * Built by the pom (gcc -shared -fPIC with the JDK's JNI headers) into target/native, which is on
 * surefire's java.library.path.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define KEY_PREFIX "reader-keys/"

/* KEY_PREFIX + label, then "/" + each argument that is given; NULL arguments are left out. */
static jstring keyString(JNIEnv *env, const char *label, jstring a, jstring b, jstring c, jstring d)
{
    jstring args[4] = {a, b, c, d};
    const char *chars[4] = {NULL, NULL, NULL, NULL};
    size_t length = strlen(KEY_PREFIX) + strlen(label) + 1;
    int i;
    for (i = 0; i < 4; i++) {
        if (args[i] != NULL) {
            chars[i] = (*env)->GetStringUTFChars(env, args[i], NULL);
            length += strlen(chars[i]) + 1;
        }
    }
    char *key = malloc(length);
    strcpy(key, KEY_PREFIX);
    strcat(key, label);
    for (i = 0; i < 4; i++) {
        if (chars[i] != NULL) {
            strcat(key, "/");
            strcat(key, chars[i]);
            (*env)->ReleaseStringUTFChars(env, args[i], chars[i]);
        }
    }
    jstring result = (*env)->NewStringUTF(env, key);
    free(key);
    return result;
}

/* ---- BookDecryptManager */

/* The V1 key: the whole book file, for this user, device, book and organisation. */
JNIEXPORT jstring JNICALL Java_com_galridex_reader_utility_BookDecryptManager_stringFromJNI(
        JNIEnv *env, jobject self, jstring userId, jstring deviceId, jstring bookId, jstring orgId)
{
    return keyString(env, "book", userId, deviceId, bookId, orgId);
}

JNIEXPORT jstring JNICALL Java_com_galridex_reader_utility_BookDecryptManager_getBookContentDecryptKeyFromJNI(
        JNIEnv *env, jobject self, jstring fileName, jstring bookId)
{
    return keyString(env, "content", bookId, fileName, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_com_galridex_reader_utility_BookDecryptManager_getEncryptedIVFromJNI(
        JNIEnv *env, jobject self)
{
    return keyString(env, "iv", NULL, NULL, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_com_galridex_reader_utility_BookDecryptManager_generateFilenameDecryptKeyFromJNI(
        JNIEnv *env, jobject self, jstring bookId)
{
    return keyString(env, "names", bookId, NULL, NULL, NULL);
}

/* ---- PdfFileDecryptManager: the same container keys, and the PDF's password */

JNIEXPORT jstring JNICALL Java_com_galridex_reader_utility_PdfFileDecryptManager_getBookContentDecryptKeyFromJNI(
        JNIEnv *env, jobject self, jstring fileName, jstring bookId)
{
    return keyString(env, "content", bookId, fileName, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_com_galridex_reader_utility_PdfFileDecryptManager_generateFilenameDecryptKeyFromJNI(
        JNIEnv *env, jobject self, jstring bookId)
{
    return keyString(env, "names", bookId, NULL, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_com_galridex_reader_utility_PdfFileDecryptManager_getEncryptedIVFromJNI(
        JNIEnv *env, jobject self)
{
    return keyString(env, "iv", NULL, NULL, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_com_galridex_reader_utility_PdfFileDecryptManager_getPdfEncryptionKeyFromJni(
        JNIEnv *env, jobject self, jstring bookId)
{
    return keyString(env, "pdf", bookId, NULL, NULL, NULL);
}

/* ---- CourseDecryptManager */

JNIEXPORT jstring JNICALL Java_com_galridex_reader_utility_CourseDecryptManager_getCourseContentDecryptKeyFromJNI(
        JNIEnv *env, jobject self, jstring fileName, jstring courseId)
{
    return keyString(env, "course", courseId, fileName, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_com_galridex_reader_utility_CourseDecryptManager_getCourseEncryptedIVFromJNI(
        JNIEnv *env, jobject self)
{
    return keyString(env, "course-iv", NULL, NULL, NULL, NULL);
}
