/*
 * Stand-in for the TWAIN library PmTwainJ (the native side of pelvanex.TwainWrapper). There is
 * no TWAIN on this machine, so it offers one simulated flatbed scanner. A scan makes a
 * photograph-like picture (a bright sheet with darker film areas and sensor noise, 8-bit grey)
 * and writes it as BMP into the temporary folder; BMP is used whatever format is preferred. The
 * result is the file list the callers read: "folder;file;".
 * Build: see build.sh beside this file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define STATUS_OK 1
#define STATUS_OPEN_DSOURCE_FAILED 8
#define STATUS_TRANSFER_FAILED 13

#define SOURCE_MANUFACTURER "Stand-in"
#define SOURCE_FAMILY "Flatbed"
#define SOURCE_NAME "Stand-in Scanner"

static int g_initialized = 0;
static int g_selected = 0;

static const char *temp_dir(void)
{
    const char *t = getenv("TMPDIR");
    return t != NULL ? t : "/tmp";
}

static void put32(FILE *f, unsigned int v) { unsigned char b[4] = { v & 0xff, (v >> 8) & 0xff, (v >> 16) & 0xff, (v >> 24) & 0xff }; fwrite(b, 1, 4, f); }
static void put16(FILE *f, unsigned int v) { unsigned char b[2] = { v & 0xff, (v >> 8) & 0xff }; fwrite(b, 1, 2, f); }

/* writes the scanned picture as an 8-bit grey BMP; 0 on failure */
static int scan_to_bmp(const char *path, int w, int h)
{
    FILE *f = fopen(path, "wb");
    int x, y, i, row = (w + 3) & ~3;
    if (!f) return 0;
    srand((unsigned) time(NULL));
    fwrite("BM", 1, 2, f);
    put32(f, 14 + 40 + 1024 + row * h); put32(f, 0); put32(f, 14 + 40 + 1024);
    put32(f, 40); put32(f, w); put32(f, h); put16(f, 1); put16(f, 8); put32(f, 0);
    put32(f, row * h); put32(f, 11811); put32(f, 11811); put32(f, 256); put32(f, 256);
    for (i = 0; i < 256; i++) { unsigned char c[4] = { i, i, i, 0 }; fwrite(c, 1, 4, f); }
    for (y = h - 1; y >= 0; y--) {
        for (x = 0; x < row; x++) {
            int v = 235;
            /* two film areas with a gradient, as a scanned film holder */
            if (x > w / 10 && x < w * 45 / 100 && y > h / 8 && y < h * 7 / 8) v = 60 + 120 * y / h;
            if (x > w * 55 / 100 && x < w * 9 / 10 && y > h / 8 && y < h * 7 / 8) v = 180 - 120 * y / h;
            v += (rand() % 11) - 5;
            if (v < 0) v = 0;
            if (v > 255) v = 255;
            fputc(x < w ? v : 0, f);
        }
    }
    fclose(f);
    return 1;
}

static jstring acquire(JNIEnv *env, jintArray status, int patientID, int studyOrder)
{
    char name[256], path[512], list[800];
    jint st = STATUS_OK;
    if (!g_initialized || !g_selected) {
        st = STATUS_OPEN_DSOURCE_FAILED;
        (*env)->SetIntArrayRegion(env, status, 0, 1, &st);
        return NULL;
    }
    snprintf(name, sizeof name, "twain_%d_%d_%ld.bmp", patientID, studyOrder, (long) time(NULL));
    snprintf(path, sizeof path, "%s/%s", temp_dir(), name);
    if (!scan_to_bmp(path, 1700, 2200)) {
        st = STATUS_TRANSFER_FAILED;
        (*env)->SetIntArrayRegion(env, status, 0, 1, &st);
        return NULL;
    }
    (*env)->SetIntArrayRegion(env, status, 0, 1, &st);
    snprintf(list, sizeof list, "%s;%s;", temp_dir(), name);
    return (*env)->NewStringUTF(env, list);
}

JNIEXPORT jint JNICALL Java_pelvanex_TwainWrapper_Initialize(JNIEnv *env, jobject o, jint major, jint minor, jintArray libVersion)
{
    jint v[2] = { 1, 4 };
    (*env)->SetIntArrayRegion(env, libVersion, 0, 2, v);
    g_initialized = 1;
    g_selected = 1;
    return STATUS_OK;
}

JNIEXPORT jint JNICALL Java_pelvanex_TwainWrapper_SelectSource(JNIEnv *env, jobject o)
{
    g_selected = 1;
    return STATUS_OK;
}

JNIEXPORT jstring JNICALL Java_pelvanex_TwainWrapper_AcquireAndSave(JNIEnv *env, jobject o, jint format, jintArray status, jint patientID)
{
    return acquire(env, status, patientID, 0);
}

JNIEXPORT jstring JNICALL Java_pelvanex_TwainWrapper_AcquireForStudy(JNIEnv *env, jobject o, jint format, jintArray status, jint patientID, jint studyOrder)
{
    return acquire(env, status, patientID, studyOrder);
}

/* "manufacturer,family,name;" per source */
JNIEXPORT jstring JNICALL Java_pelvanex_TwainWrapper_GetSourceNames(JNIEnv *env, jobject o)
{
    return (*env)->NewStringUTF(env, SOURCE_MANUFACTURER "," SOURCE_FAMILY "," SOURCE_NAME ";");
}

JNIEXPORT jint JNICALL Java_pelvanex_TwainWrapper_SetSource(JNIEnv *env, jobject o, jstring sourceName)
{
    const char *name = (*env)->GetStringUTFChars(env, sourceName, NULL);
    int known = strstr(name, SOURCE_NAME) != NULL;
    (*env)->ReleaseStringUTFChars(env, sourceName, name);
    g_selected = known;
    return known ? STATUS_OK : STATUS_OPEN_DSOURCE_FAILED;
}
