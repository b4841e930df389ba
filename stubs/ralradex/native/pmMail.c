/*
 * Stand-in for the PmMail mail library (the native side of ralradex.tools.CEmail), which hands a
 * message with attachments to the Windows mail program through MAPI and is not available on this
 * machine. SendMmail writes the message it would hand over as a MIME mail (subject, and each
 * attachment base64-encoded under its file name) to <working folder>/outbox/mail-<time>.eml and
 * answers the MAPI codes: 0 when written, MAPI_E_ATTACHMENT_NOT_FOUND (11) when an attachment
 * cannot be read, MAPI_E_FAILURE (2) when the outbox cannot be written. InitLib and IsLoaded
 * answer true. Build: see build.sh beside this file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sys/stat.h>

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

/* Copies the file at path into out as base64 lines of 76 characters; 0 when it cannot be read. */
static int write_base64(FILE *out, const char *path) {
    FILE *in = fopen(path, "rb");
    unsigned char b[3];
    size_t n;
    int col = 0;
    if (in == NULL) {
        return 0;
    }
    while ((n = fread(b, 1, 3, in)) > 0) {
        char q[4];
        q[0] = B64[b[0] >> 2];
        q[1] = B64[((b[0] & 3) << 4) | (n > 1 ? b[1] >> 4 : 0)];
        q[2] = n > 1 ? B64[((b[1] & 15) << 2) | (n > 2 ? b[2] >> 6 : 0)] : '=';
        q[3] = n > 2 ? B64[b[2] & 63] : '=';
        fwrite(q, 1, 4, out);
        col += 4;
        if (col == 76) {
            fputs("\r\n", out);
            col = 0;
        }
        memset(b, 0, sizeof b);
    }
    fputs("\r\n", out);
    fclose(in);
    return 1;
}

JNIEXPORT jboolean JNICALL Java_ralradex_tools_CEmail_InitLib(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_ralradex_tools_CEmail_IsLoaded(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_ralradex_tools_CEmail_SendMmail(JNIEnv *env, jclass cls, jstring subject,
        jobjectArray attachments) {
    const char *subj = subject ? (*env)->GetStringUTFChars(env, subject, NULL) : NULL;
    jsize count = attachments ? (*env)->GetArrayLength(env, attachments) : 0;
    char name[64];
    const char *boundary = "pmmail-stand-in-boundary";
    jint result = 0;
    jsize i;
    FILE *out;
    for (i = 0; i < count && result == 0; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, attachments, i);
        const char *path = (*env)->GetStringUTFChars(env, s, NULL);
        FILE *f = fopen(path, "rb");
        if (f == NULL) {
            result = 11;
        } else {
            fclose(f);
        }
        (*env)->ReleaseStringUTFChars(env, s, path);
    }
    mkdir("outbox", 0755);
    snprintf(name, sizeof name, "outbox/mail-%ld.eml", (long) time(NULL));
    out = result == 0 ? fopen(name, "wb") : NULL;
    if (result == 0 && out == NULL) {
        result = 2;
    }
    if (out != NULL) {
        fprintf(out, "Subject: %s\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"%s\"\r\n\r\n",
                subj ? subj : "", boundary);
        fprintf(out, "--%s\r\nContent-Type: text/plain\r\n\r\n\r\n", boundary);
        for (i = 0; i < count; i++) {
            jstring s = (jstring) (*env)->GetObjectArrayElement(env, attachments, i);
            const char *path = (*env)->GetStringUTFChars(env, s, NULL);
            const char *base = strrchr(path, '/') ? strrchr(path, '/') + 1 : path;
            fprintf(out, "--%s\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n"
                    "Content-Disposition: attachment; filename=\"%s\"\r\n\r\n", boundary, base);
            write_base64(out, path);
            (*env)->ReleaseStringUTFChars(env, s, path);
        }
        fprintf(out, "--%s--\r\n", boundary);
        fclose(out);
    }
    if (subj) {
        (*env)->ReleaseStringUTFChars(env, subject, subj);
    }
    return result;
}
