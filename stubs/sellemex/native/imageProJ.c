/*
 * Stand-in for the imageProJ JPEG library (the native side of sellemex.tools.ImageProJ), which
 * is not available on this machine. It reads and writes grayscale JPEG files with libjpeg
 * (Debian's libjpeg62-turbo): IpGetImageSizeJ gives width, height and bits, IpReadJpegImageJ the
 * pixels (colour files are read as gray; 8 bit = one byte per pixel) and sets ImageProJ's static
 * m_nWidth, m_nHeight and m_nBitCount, Jpeg8WriteJ writes 8 bit gray pixels. This libjpeg has no
 * 12 bit mode: 12 bit files cannot be read (null) and Jpeg12WriteJ / Jpeg12WriteJExt answer
 * the error status 1 without writing. Build: see build.sh beside this file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <setjmp.h>
#include <jpeglib.h>

struct err_mgr {
    struct jpeg_error_mgr pub;
    jmp_buf jump;
};

static void on_error(j_common_ptr cinfo) {
    struct err_mgr *err = (struct err_mgr *) cinfo->err;
    (*cinfo->err->output_message)(cinfo);
    longjmp(err->jump, 1);
}

static const char *utf(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void set_static(JNIEnv *env, jobject self, const char *name, int value) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fid = (*env)->GetStaticFieldID(env, cls, name, "I");
    if (fid) {
        (*env)->SetStaticIntField(env, cls, fid, value);
    }
}

JNIEXPORT jshortArray JNICALL Java_sellemex_tools_ImageProJ_IpGetImageSizeJ(JNIEnv *env, jobject self, jstring name) {
    const char *path = utf(env, name);
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (path) (*env)->ReleaseStringUTFChars(env, name, path);
    jshort size[3] = {0, 0, 0};
    if (f) {
        struct jpeg_decompress_struct cinfo;
        struct err_mgr err;
        cinfo.err = jpeg_std_error(&err.pub);
        err.pub.error_exit = on_error;
        if (!setjmp(err.jump)) {
            jpeg_create_decompress(&cinfo);
            jpeg_stdio_src(&cinfo, f);
            jpeg_read_header(&cinfo, TRUE);
            size[0] = (jshort) cinfo.image_width;
            size[1] = (jshort) cinfo.image_height;
            size[2] = (jshort) cinfo.data_precision;
        }
        jpeg_destroy_decompress(&cinfo);
        fclose(f);
    }
    jshortArray out = (*env)->NewShortArray(env, 3);
    (*env)->SetShortArrayRegion(env, out, 0, 3, size);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_sellemex_tools_ImageProJ_IpReadJpegImageJ(JNIEnv *env, jobject self, jstring name) {
    const char *path = utf(env, name);
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (path) (*env)->ReleaseStringUTFChars(env, name, path);
    if (!f) return NULL;
    struct jpeg_decompress_struct cinfo;
    struct err_mgr err;
    unsigned char *pixels = NULL;
    jbyteArray out = NULL;
    cinfo.err = jpeg_std_error(&err.pub);
    err.pub.error_exit = on_error;
    if (setjmp(err.jump)) {
        jpeg_destroy_decompress(&cinfo);
        fclose(f);
        free(pixels);
        return NULL;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_stdio_src(&cinfo, f);
    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = JCS_GRAYSCALE;
    jpeg_start_decompress(&cinfo);
    int w = cinfo.output_width, h = cinfo.output_height;
    pixels = malloc((size_t) w * h);
    while (cinfo.output_scanline < cinfo.output_height) {
        JSAMPROW row = pixels + (size_t) cinfo.output_scanline * w;
        jpeg_read_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_decompress(&cinfo);
    jpeg_destroy_decompress(&cinfo);
    fclose(f);
    set_static(env, self, "m_nWidth", w);
    set_static(env, self, "m_nHeight", h);
    set_static(env, self, "m_nBitCount", 8);
    out = (*env)->NewByteArray(env, w * h);
    (*env)->SetByteArrayRegion(env, out, 0, w * h, (const jbyte *) pixels);
    free(pixels);
    return out;
}

static jshort write8(const char *path, const unsigned char *data, int w, int h, int quality) {
    FILE *f = fopen(path, "wb");
    if (!f) return 2;
    struct jpeg_compress_struct cinfo;
    struct err_mgr err;
    cinfo.err = jpeg_std_error(&err.pub);
    err.pub.error_exit = on_error;
    if (setjmp(err.jump)) {
        jpeg_destroy_compress(&cinfo);
        fclose(f);
        return 3;
    }
    jpeg_create_compress(&cinfo);
    jpeg_stdio_dest(&cinfo, f);
    cinfo.image_width = w;
    cinfo.image_height = h;
    cinfo.input_components = 1;
    cinfo.in_color_space = JCS_GRAYSCALE;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, quality, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    while (cinfo.next_scanline < cinfo.image_height) {
        JSAMPROW row = (JSAMPROW) (data + (size_t) cinfo.next_scanline * w);
        jpeg_write_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    fclose(f);
    return 0;
}

JNIEXPORT jshort JNICALL Java_sellemex_tools_ImageProJ_Jpeg8WriteJ(JNIEnv *env, jobject self, jstring name,
        jbyteArray data, jshortArray info) {
    jshort size[3];
    if (!name || !data || !info || (*env)->GetArrayLength(env, info) < 2) return 1;
    (*env)->GetShortArrayRegion(env, info, 0, 2, size);
    int w = size[0], h = size[1];
    if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, data) < w * h) return 1;
    jbyte *px = (*env)->GetByteArrayElements(env, data, NULL);
    const char *path = utf(env, name);
    jshort ret = write8(path, (const unsigned char *) px, w, h, 90);
    (*env)->ReleaseStringUTFChars(env, name, path);
    (*env)->ReleaseByteArrayElements(env, data, px, JNI_ABORT);
    return ret;
}

JNIEXPORT jshort JNICALL Java_sellemex_tools_ImageProJ_Jpeg12WriteJ(JNIEnv *env, jobject self, jstring name,
        jshortArray data, jshortArray info) {
    fprintf(stderr, "imageProJ stand-in: 12 bit JPEG is not supported by this libjpeg\n");
    return 1;
}

JNIEXPORT jshort JNICALL Java_sellemex_tools_ImageProJ_Jpeg12WriteJExt(JNIEnv *env, jobject self, jstring name,
        jshortArray data, jshortArray info, jint quality) {
    fprintf(stderr, "imageProJ stand-in: 12 bit JPEG is not supported by this libjpeg\n");
    return 1;
}
