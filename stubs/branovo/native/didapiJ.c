/*
 * Stand-in for the DIDAPI X-ray sensor library (didapiJ, the native side of
 * branovo.DidapiWrapper). The real library drives intraoral, panoramic and
 * cephalometric sensors; this one simulates them: it lists one sensor of each
 * kind, and a grab "exposes" after a few status polls. The image it then holds
 * is made here from the selected device and resolution (a phantom of teeth in
 * front of a soft background with sensor noise), 12 bits deep. GetImage hands
 * out a scaled 8-bit preview, SaveImage writes it as an uncompressed TIFF
 * (8 or 16 bits). An exposure armed without a grab (PSP plates) is reported
 * done after a few polls. Parameters (numbered from 1) have a value only once
 * set. Build: see build.sh beside this file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <time.h>

#define OK 1
#define DEV_NOT_PRESENT 2
#define NOT_INITIALIZED 3
#define OS_ERROR 4
#define GRAB_NOT_READY 7
#define GRAB_BUSY 8
#define BAD_PARAM_INDEX 10
#define FILE_NOT_OPENED 16
#define NO_IMAGE_DATA 24
#define VALUE_NOT_AVAILABLE 36
#define DEVICE_NOT_SELECTED 38

#define XRAY_PAN 1
#define XRAY_CEPH 2
#define XRAY_INTRA 3
#define TIFF_8 3
#define TIFF_16 4

#define MAX_PARAM 2048
#define POLLS_TO_EXPOSE 15

static const short DEV_TYPES[] = { XRAY_INTRA, XRAY_PAN, XRAY_CEPH };
static int g_initialized = 0;
static int g_selected = -1;
static int g_mode = 0;
static int g_grabbing = 0;
static int g_polls = 0;
static int g_exposureEnabled = 1;
static int g_exposureDone = 0;
static int g_armedPolls = 0;
static int g_w = 0, g_h = 0, g_pixelUm = 0;
static unsigned short *g_image = NULL;
static double g_dparam[MAX_PARAM];
static char g_dset[MAX_PARAM];   /* a parameter has a value only once it was set; numbers start at 1 */

/* image size (pixels) and pixel size (um) of the selected device at the mode */
static void image_geometry(int *w, int *h, int *um)
{
    int type = g_selected >= 0 ? DEV_TYPES[g_selected] : XRAY_INTRA;
    int fine = (g_mode == 1 || g_mode == 2) ? 1 : 0;
    if (type == XRAY_INTRA) { *w = fine ? 1300 : 650; *h = fine ? 1000 : 500; *um = fine ? 20 : 40; }
    else if (type == XRAY_PAN) { *w = 2600; *h = 1300; *um = 100; }
    else { *w = 2000; *h = 2400; *um = 140; }
}

/* the phantom: brighter where more "tissue" is crossed, 12 bits */
static void make_image(void)
{
    int x, y, t;
    image_geometry(&g_w, &g_h, &g_pixelUm);
    free(g_image);
    g_image = (unsigned short *) malloc(sizeof(unsigned short) * g_w * g_h);
    if (!g_image) return;
    srand((unsigned) time(NULL));
    int teeth = DEV_TYPES[g_selected] == XRAY_INTRA ? 3 : (DEV_TYPES[g_selected] == XRAY_PAN ? 16 : 6);
    for (y = 0; y < g_h; y++) {
        for (x = 0; x < g_w; x++) {
            double v = 600.0 + 500.0 * (double) y / g_h;              /* soft tissue */
            for (t = 0; t < teeth; t++) {
                double cx = (t + 0.5) * g_w / teeth;
                double cy = g_h * 0.5;
                double rx = g_w / (2.6 * teeth), ry = g_h * 0.38;
                double dx = (x - cx) / rx, dy = (y - cy) / ry;
                double d = dx * dx + dy * dy;
                if (d < 1.0) v += 1800.0 * sqrt(1.0 - d);            /* tooth */
                if (d < 0.15) v -= 900.0;                            /* pulp */
            }
            v += (rand() % 121) - 60;                                /* noise */
            if (v < 0) v = 0;
            if (v > 4095) v = 4095;
            g_image[y * g_w + x] = (unsigned short) v;
        }
    }
}

static void set_short(JNIEnv *env, jshortArray a, jshort v)
{
    if (a != NULL && (*env)->GetArrayLength(env, a) > 0) (*env)->SetShortArrayRegion(env, a, 0, 1, &v);
}

static void set_int(JNIEnv *env, jintArray a, jint v)
{
    if (a != NULL && (*env)->GetArrayLength(env, a) > 0) (*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_Initialize(JNIEnv *env, jobject o, jshortArray versnr)
{
    int i;
    g_initialized = 1;
    for (i = 0; i < MAX_PARAM; i++) { g_dparam[i] = 0.0; g_dset[i] = 0; }
    set_short(env, versnr, 100);
    return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_InquireDevices(JNIEnv *env, jobject o, jshort index,
        jshortArray devType, jshortArray hw, jshortArray sw)
{
    if (!g_initialized) return NOT_INITIALIZED;
    if (index < 0 || index >= (jshort) (sizeof(DEV_TYPES) / sizeof(DEV_TYPES[0]))) return DEV_NOT_PRESENT;
    set_short(env, devType, DEV_TYPES[index]);
    set_short(env, hw, 1);
    set_short(env, sw, 1);
    return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_SelectDevice(JNIEnv *env, jobject o, jshort devIndex)
{
    if (!g_initialized) return NOT_INITIALIZED;
    if (devIndex < 0 || devIndex >= (jshort) (sizeof(DEV_TYPES) / sizeof(DEV_TYPES[0]))) return DEV_NOT_PRESENT;
    g_selected = devIndex;
    return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_SetDevResolution(JNIEnv *env, jobject o, jshort mode)
{
    if (g_selected < 0) return DEVICE_NOT_SELECTED;
    g_mode = mode;
    return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_InquireImage(JNIEnv *env, jobject o, jshort mode, jshort prog,
        jshort option, jshortArray w, jshortArray h, jshortArray psh, jshortArray psv, jshortArray depth)
{
    int iw, ih, um;
    if (g_selected < 0) return DEVICE_NOT_SELECTED;
    image_geometry(&iw, &ih, &um);
    set_short(env, w, (jshort) iw);
    set_short(env, h, (jshort) ih);
    set_short(env, psh, (jshort) um);
    set_short(env, psv, (jshort) um);
    set_short(env, depth, 12);
    return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_InitGrabbing(JNIEnv *env, jobject o)
{
    if (g_selected < 0) return DEVICE_NOT_SELECTED;
    g_grabbing = 1;
    g_polls = 0;
    g_exposureDone = 0;
    return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_FinishGrabbing(JNIEnv *env, jobject o)
{
    g_grabbing = 0;
    return g_image != NULL ? OK : NO_IMAGE_DATA;
}

/* ready (1) when idle; while grabbing busy with progress until the simulated exposure is over */
JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetDeviceStatus(JNIEnv *env, jobject o, jshortArray scanLen)
{
    if (g_selected < 0) return DEVICE_NOT_SELECTED;
    if (!g_grabbing) return OK;
    if (!g_exposureEnabled) return GRAB_NOT_READY;
    g_polls++;
    set_short(env, scanLen, (jshort) (100 * g_polls / POLLS_TO_EXPOSE));
    if (g_polls < POLLS_TO_EXPOSE) return GRAB_BUSY;
    make_image();
    g_exposureDone = 1;
    g_grabbing = 0;
    return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_SmartPan_1done(JNIEnv *env, jobject o) { return OK; }
JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_SmartPan_1layer(JNIEnv *env, jobject o, jint index) { return OK; }

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_SmartPan_1min_1max_1layers(JNIEnv *env, jobject o, jintArray mn, jintArray mx)
{
    set_int(env, mn, 0);
    set_int(env, mx, 0);
    return OK;
}

static int write_tiff(const char *name, int bits)
{
    FILE *f = fopen(name, "wb");
    int x, y;
    unsigned int dataOff = 8, bytes = (unsigned) g_w * g_h * (bits / 8), ifd = dataOff + bytes;
    if (!f) return 0;
    unsigned char hdr[8] = { 'I', 'I', 42, 0, (unsigned char) (ifd & 0xff), (unsigned char) ((ifd >> 8) & 0xff),
                             (unsigned char) ((ifd >> 16) & 0xff), (unsigned char) ((ifd >> 24) & 0xff) };
    fwrite(hdr, 1, 8, f);
    for (y = 0; y < g_h; y++) {
        for (x = 0; x < g_w; x++) {
            unsigned short v = g_image[y * g_w + x];
            if (bits == 8) { unsigned char b = (unsigned char) (v >> 4); fwrite(&b, 1, 1, f); }
            else { unsigned char b[2] = { (unsigned char) (v & 0xff), (unsigned char) (v >> 8) }; fwrite(b, 1, 2, f); }
        }
    }
    /* IFD: width, height, bits, compression none, photometric black is zero, strip offset, rows per strip, strip bytes */
    unsigned short tags[8][2] = { {256, 4}, {257, 4}, {258, 3}, {259, 3}, {262, 3}, {273, 4}, {278, 4}, {279, 4} };
    unsigned int vals[8] = { (unsigned) g_w, (unsigned) g_h, (unsigned) bits, 1, 1, dataOff, (unsigned) g_h, bytes };
    unsigned short n = 8;
    fwrite(&n, 2, 1, f);
    for (x = 0; x < 8; x++) {
        unsigned int count = 1;
        fwrite(&tags[x][0], 2, 1, f);
        fwrite(&tags[x][1], 2, 1, f);
        fwrite(&count, 4, 1, f);
        fwrite(&vals[x], 4, 1, f);
    }
    unsigned int next = 0;
    fwrite(&next, 4, 1, f);
    fclose(f);
    return 1;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_SaveImage(JNIEnv *env, jobject o, jstring fileName, jshort format)
{
    const char *name;
    int ok;
    if (g_image == NULL) return NO_IMAGE_DATA;
    name = (*env)->GetStringUTFChars(env, fileName, NULL);
    ok = write_tiff(name, format == TIFF_16 ? 16 : 8);
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    return ok ? OK : FILE_NOT_OPENED;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_ReprocessImage(JNIEnv *env, jobject o, jstring in, jstring out, jshort format)
{
    return Java_branovo_DidapiWrapper_SaveImage(env, o, out, format);
}

/* the image scaled down by skip, 8 bits, into buffer (depth, skip, x, y, width, height as the callers pass them) */
JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetImage(JNIEnv *env, jobject o, jbyteArray buffer, jshort depth,
        jshort skip, jshort x0, jshort y0, jshort width, jshort height)
{
    int x, y, len;
    jbyte *buf;
    if (g_image == NULL) return NO_IMAGE_DATA;
    if (skip < 1) skip = 1;
    len = (*env)->GetArrayLength(env, buffer);
    buf = (*env)->GetByteArrayElements(env, buffer, NULL);
    for (y = 0; y < height; y++) {
        for (x = 0; x < width; x++) {
            int sx = x0 + x * skip, sy = y0 + y * skip, i = y * width + x;
            if (i >= len) break;
            buf[i] = (sx < g_w && sy < g_h) ? (jbyte) (g_image[sy * g_w + sx] >> 4) : 0;
        }
    }
    (*env)->ReleaseByteArrayElements(env, buffer, buf, 0);
    return OK;
}

JNIEXPORT jint JNICALL Java_branovo_DidapiWrapper_GetMaxParam(JNIEnv *env, jobject o) { return MAX_PARAM; }

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetDParam(JNIEnv *env, jobject o, jint index, jdoubleArray value)
{
    if (index < 1 || index >= MAX_PARAM) return BAD_PARAM_INDEX;
    if (!g_dset[index]) return VALUE_NOT_AVAILABLE;
    (*env)->SetDoubleArrayRegion(env, value, 0, 1, &g_dparam[index]);
    return OK;
}

JNIEXPORT jstring JNICALL Java_branovo_DidapiWrapper_GetSParam(JNIEnv *env, jobject o, jint index, jshortArray retval)
{
    set_short(env, retval, VALUE_NOT_AVAILABLE);
    return (*env)->NewStringUTF(env, "");
}

/* every parameter is a double */
JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetParamType(JNIEnv *env, jobject o, jint index) { return 0; }

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_SetDParam(JNIEnv *env, jobject o, jint index, jdouble value)
{
    if (index < 1 || index >= MAX_PARAM) return BAD_PARAM_INDEX;
    g_dparam[index] = value;
    g_dset[index] = 1;
    return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_SetSParam(JNIEnv *env, jobject o, jint index, jstring value) { return VALUE_NOT_AVAILABLE; }

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_ExposureEnabled(JNIEnv *env, jobject o, jshort enabled)
{
    g_exposureEnabled = enabled != 0;
    if (g_exposureEnabled && !g_grabbing) { g_exposureDone = 0; g_armedPolls = 0; }
    return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_ExposureDone(JNIEnv *env, jobject o, jshortArray done)
{
    /* armed without a grab (a PSP plate): the simulated unit exposes after a few polls */
    if (!g_grabbing && g_exposureEnabled && !g_exposureDone && ++g_armedPolls >= POLLS_TO_EXPOSE) g_exposureDone = 1;
    set_short(env, done, (jshort) g_exposureDone);
    return OK;
}

JNIEXPORT void JNICALL Java_branovo_DidapiWrapper_Exit(JNIEnv *env, jobject o)
{
    g_initialized = 0;
    g_selected = -1;
    g_grabbing = 0;
    free(g_image);
    g_image = NULL;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_Save_1Image_1Slice(JNIEnv *env, jobject o, jstring fileName,
        jshortArray osError, jshort format, jint sliceIdx, jintArray sliceCount)
{
    set_short(env, osError, 0);
    set_int(env, sliceCount, 1);
    return Java_branovo_DidapiWrapper_SaveImage(env, o, fileName, format);
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetAFStatus(JNIEnv *env, jobject o, jintArray result)
{
    set_int(env, result, 0);
    return OK;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetAFImage(JNIEnv *env, jobject o) { return g_image != NULL ? OK : NO_IMAGE_DATA; }

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetTopographyInfo(JNIEnv *env, jobject o, jintArray w, jintArray h)
{
    set_int(env, w, 0);
    set_int(env, h, 0);
    return NO_IMAGE_DATA;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetTopography(JNIEnv *env, jobject o, jdoubleArray map, jint w, jint h)
{
    return NO_IMAGE_DATA;
}

JNIEXPORT jstring JNICALL Java_branovo_DidapiWrapper_GetErrorString(JNIEnv *env, jobject o, jshort code, jshortArray retval)
{
    char s[64];
    snprintf(s, sizeof s, "DIDAPI error %d", code);
    set_short(env, retval, OK);
    return (*env)->NewStringUTF(env, s);
}

/* paths point into the temporary folder; the module name names this stand-in */
JNIEXPORT jstring JNICALL Java_branovo_DidapiWrapper_GetString(JNIEnv *env, jobject o, jint id, jintArray arg, jshortArray retval)
{
    const char *tmp = getenv("TMPDIR");
    char s[512];
    if (tmp == NULL) tmp = "/tmp";
    if (id == 10) snprintf(s, sizeof s, "didapiJ stand-in");
    else snprintf(s, sizeof s, "%s/didapi", tmp);
    set_short(env, retval, OK);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_GetVersion(JNIEnv *env, jobject o, jint sw, jintArray major,
        jintArray minor, jintArray fix, jintArray build, jintArray buildType)
{
    set_int(env, major, 1);
    set_int(env, minor, 0);
    set_int(env, fix, 0);
    set_int(env, build, 0);
    set_int(env, buildType, 0);
    return OK;
}

/* the data unchanged */
JNIEXPORT jbyteArray JNICALL Java_branovo_DidapiWrapper_pn(JNIEnv *env, jobject o, jint id, jbyteArray data, jshortArray retval)
{
    set_short(env, retval, OK);
    return data;
}

JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_setPatientName(JNIEnv *env, jobject o, jbyteArray a, jbyteArray b) { return OK; }
JNIEXPORT jshort JNICALL Java_branovo_DidapiWrapper_resetPatientName(JNIEnv *env, jobject o) { return OK; }
