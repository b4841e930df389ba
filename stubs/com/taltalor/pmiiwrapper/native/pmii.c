/*
 * Stand-in for the PMII device library (Pmii / Pmii64, the native side of
 * com.taltalor.pmiiwrapper.PmiiControllerJna). The real library drives the PMII
 * capture devices (viso jaw motion tracking, proscanner2) through its own capture
 * UI; this one simulates them. It exports the two entry points JNA registers and
 * fills the PmiiApiV1 function table with the calls the Java side makes:
 * get_parameters, initialize, start_capture, wait_for_capture_data,
 * get_results_xml, stop_capture and exit. The results XML is built from the
 * request: initialize lists the installed adapters, viso always and
 * proscanner2 when the options name it enabled; a viso jaw motion capture tracks the spheres of the
 * lower and upper tracking pieces given in the start options. Each
 * wait_for_capture_data call hands out one frameset: the lower piece turns by a
 * growing jaw opening angle, both pieces are projected into a 320x240 camera
 * and written as 8-bit PGM frames into buffer items 0 (lower) and 1 (upper);
 * the tracking data carries the 4x4 pose and the reprojection error of the
 * sphere blobs found again in the rendered frame. A too small buffer gets
 * PMII_CAPTURE_BUFFER_CAPACITY with the needed size in next_frames. After
 * FRAMESETS framesets the capture reports PMII_CAPTURE_COMPLETED.
 * A proscanner2 capture reads one imaging plate, and a viso capture without
 * jaw motion takes one panoramic exposure: the image is a phantom of teeth
 * (their number drawn from the patient ID given in the start options) written
 * as raw 16-bit little-endian pixels into buffer item 0, with a frame dataset
 * (category intraoral at 30 um, or panoramic at 100 um) whose metadata carries
 * that patient ID; the next call reports the capture completed.
 * Build: see build.sh beside this file.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define PMII_OK 0
#define PMII_UNSUPPORTED 2
#define PMII_CONCURRENT 8
#define PMII_NO_RESULTS 9
#define PMII_PARAMETER_NULL 13
#define PMII_CAPTURE_NOT_RUNNING 101
#define PMII_CAPTURE_COMPLETED 105
#define PMII_CAPTURE_BUFFER_CAPACITY 106
#define PMII_INITIALIZED_NOT 121
#define PMII_INITIALIZED_ALREADY 122

#define VER_MAJOR 1
#define VER_MINOR 7
#define VER_PATCH 0
#define MIN_RESULT_SIZE 1024
#define FW 320
#define FH 240
#define FRAMESETS 5
#define MAX_SPHERES 8

typedef struct { int capacity; int length; unsigned char *data; } PmiiBufferItem;
typedef struct { int minResultSize; } PmiiParametersV1;
typedef int (*ApiFunc)(const char *, char *, int *);
typedef struct {
    int (*hasFeature)(const char *);
    ApiFunc initialize;
    ApiFunc start_capture;
    ApiFunc wait_for_event;
    void *retrieve_data;
    ApiFunc stop_capture;
    ApiFunc exit;
    PmiiParametersV1 *(*get_parameters)(const char *);
    ApiFunc get_results_xml;
    int (*wait_for_capture_data)(const char *, char *, int *, PmiiBufferItem *, int *);
    void *start_capture_with_data;
    ApiFunc capture_command;
} PmiiApiV1;

typedef struct { int n; double p[MAX_SPHERES][3]; } Piece;

static int g_initialized = 0;
static int g_viso = 0, g_proscanner2 = 0;
static char g_version[32] = "1.7.0";
static int g_capturing = 0;
static int g_frameset = 0;
static int g_ps2 = 0;            /* the running capture is a 2D frame scan (plate or panoramic) */
static int g_plate = 0;          /* 1 while the frame is not yet handed out */
static int g_pw = 620, g_ph = 820, g_um = 30;
static const char *g_category = "intraoral";
static char g_patient[64] = "";
static struct timespec g_start;
static Piece g_lower, g_upper;
static char *g_last = NULL;   /* last results XML, for get_results_xml */
static PmiiParametersV1 g_params = { MIN_RESULT_SIZE };

/* text of <tag>...</tag> inside [s, end) copied to out; returns 1 when found */
static int element(const char *s, const char *end, const char *tag, char *out, size_t n)
{
    char open[64], close[64];
    snprintf(open, sizeof open, "<%s>", tag);
    snprintf(close, sizeof close, "</%s>", tag);
    const char *a = s ? strstr(s, open) : NULL;
    if (!a || (end && a >= end)) return 0;
    a += strlen(open);
    const char *b = strstr(a, close);
    if (!b) return 0;
    size_t len = (size_t)(b - a) < n - 1 ? (size_t)(b - a) : n - 1;
    memcpy(out, a, len);
    out[len] = 0;
    return 1;
}

static double attr(const char *s, const char *name)
{
    char key[16];
    snprintf(key, sizeof key, "%s=\"", name);
    const char *a = strstr(s, key);
    return a ? atof(a + strlen(key)) : 0.0;
}

/* sphere coordinates of <tag>...<sphere><coordinate x=.. y=.. z=../></sphere>...</tag> */
static void read_piece(const char *xml, const char *tag, Piece *p)
{
    char open[64], close[64];
    snprintf(open, sizeof open, "<%s>", tag);
    snprintf(close, sizeof close, "</%s>", tag);
    p->n = 0;
    const char *a = strstr(xml, open), *end = a ? strstr(a, close) : NULL;
    while (a && end && p->n < MAX_SPHERES && (a = strstr(a, "<coordinate")) && a < end) {
        p->p[p->n][0] = attr(a, "x");
        p->p[p->n][1] = attr(a, "y");
        p->p[p->n][2] = attr(a, "z");
        p->n++;
        a++;
    }
}

/* keeps xml as the last results and copies it when it fits; *len gets the needed length */
static void put_results(char *xml, char *results, int *len)
{
    free(g_last);
    g_last = xml;
    int need = (int)strlen(xml);
    if (results && len && *len >= need) memcpy(results, xml, need);
    if (len) *len = need;
}

static PmiiParametersV1 *get_parameters(const char *options)
{
    (void)options;
    return &g_params;
}

static int get_results_xml(const char *options, char *results, int *len)
{
    (void)options;
    if (!g_last) return PMII_NO_RESULTS;
    if (!results || !len) return PMII_PARAMETER_NULL;
    int need = (int)strlen(g_last);
    if (*len < need) { *len = need; return PMII_NO_RESULTS; }
    memcpy(results, g_last, need);
    *len = need;
    return PMII_OK;
}

static int initialize(const char *options, char *results, int *len)
{
    char buf[64];
    if (g_initialized) return PMII_INITIALIZED_ALREADY;
    g_viso = 1;   /* the viso adapter is installed whatever the options configure */
    g_proscanner2 = options && (strstr(options, "<proscanner2>") || strstr(options, "<proscanner2/>"));
    if (g_proscanner2 && element(strstr(options, "<proscanner2"), NULL, "enabled", buf, sizeof buf))
        g_proscanner2 = strcmp(buf, "true") == 0;
    const char *root = options ? strstr(options, "<pmii_initialize_options") : NULL;
    const char *v = root ? strstr(root, "version=\"") : NULL;
    if (v) { sscanf(v + 9, "%31[^\"]", g_version); }

    Dl_info info;
    const char *path = dladdr((void *)initialize, &info) && info.dli_fname ? info.dli_fname : "";
    char adapters[1024] = "";
    const char *names[2] = { g_viso ? "viso" : NULL, g_proscanner2 ? "proscanner2" : NULL };
    for (int i = 0; i < 2; i++) {
        if (!names[i]) continue;
        size_t o = strlen(adapters);
        snprintf(adapters + o, sizeof adapters - o,
                 "<adapter><name>%s</name><path>%s</path><interface_version>%d.%d.%d</interface_version>"
                 "<adapter_interface_version>%d.%d.%d</adapter_interface_version></adapter>",
                 names[i], path, VER_MAJOR, VER_MINOR, VER_PATCH, VER_MAJOR, VER_MINOR, VER_PATCH);
    }
    char *xml = NULL;
    if (asprintf(&xml,
                 "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pmii_initialize_results version=\"%s\">"
                 "<path>%s</path><interface_version>%d.%d.%d</interface_version>"
                 "<build_info><version>%d.%d.%d</version><build_no>0</build_no><profile>stand-in</profile></build_info>"
                 "<adapters>%s</adapters></pmii_initialize_results>",
                 g_version, path, VER_MAJOR, VER_MINOR, VER_PATCH, VER_MAJOR, VER_MINOR, VER_PATCH, adapters) < 0)
        return PMII_PARAMETER_NULL;
    put_results(xml, results, len);
    g_initialized = 1;
    return PMII_OK;
}

static int start_capture(const char *options, char *results, int *len)
{
    char adapter[64] = "";
    if (!g_initialized) return PMII_INITIALIZED_NOT;
    if (!options) return PMII_PARAMETER_NULL;
    if (g_capturing) return PMII_CONCURRENT;
    element(options, NULL, "adapter_name", adapter, sizeof adapter);
    int pan = g_viso && strcmp(adapter, "viso") == 0 && !strstr(options, "<feature>jaw_motion</feature>");
    if ((g_proscanner2 && strcmp(adapter, "proscanner2") == 0) || pan) {
        g_pw = pan ? 1400 : 620; g_ph = pan ? 700 : 820; g_um = pan ? 100 : 30;
        g_category = pan ? "panoramic" : "intraoral";
        const char *pi = strstr(options, "<patient_info");
        g_patient[0] = 0;
        if (pi) element(pi, NULL, "patient_id", g_patient, sizeof g_patient);
        g_capturing = 1;
        g_ps2 = 1;
        g_plate = 1;
        if (len) *len = 0;
        return PMII_OK;
    }
    g_ps2 = g_plate = 0;
    /* besides the plate scan only the viso jaw motion capture is simulated */
    if (!g_viso || strcmp(adapter, "viso") != 0) return PMII_UNSUPPORTED;
    read_piece(options, "jawmotion_trackingpiece_lower", &g_lower);
    read_piece(options, "jawmotion_trackingpiece_upper", &g_upper);
    g_capturing = 1;
    g_frameset = 0;
    clock_gettime(CLOCK_MONOTONIC, &g_start);
    if (len) *len = 0;
    (void)results;
    return PMII_OK;
}

static int stop_capture(const char *options, char *results, int *len)
{
    (void)options; (void)results;
    if (len) *len = 0;
    if (!g_capturing) return PMII_CAPTURE_NOT_RUNNING;
    g_capturing = 0;
    return PMII_OK;
}

static int exit_api(const char *options, char *results, int *len)
{
    (void)options; (void)results;
    if (len) *len = 0;
    if (!g_initialized) return PMII_INITIALIZED_NOT;
    g_initialized = g_capturing = g_viso = g_proscanner2 = 0;
    free(g_last);
    g_last = NULL;
    return PMII_OK;
}

/* pose of a piece: rotation about x by deg, then translation (mm) */
static void pose(double deg, double ty, double tz, double m[16])
{
    double a = deg * M_PI / 180.0, c = cos(a), s = sin(a);
    double r[16] = { 1, 0, 0, 0,  0, c, -s, ty,  0, s, c, tz,  0, 0, 0, 1 };
    memcpy(m, r, sizeof r);
}

/* renders the piece's spheres seen through pose m into a PGM frame; returns the reprojection error */
static double render(const Piece *p, const double m[16], unsigned char *img)
{
    const double f = 400.0, dist = 120.0;
    double u[MAX_SPHERES], v[MAX_SPHERES];
    memset(img, 16, FW * FH);
    for (int i = 0; i < p->n; i++) {
        const double *q = p->p[i];
        double x = m[0] * q[0] + m[1] * q[1] + m[2] * q[2] + m[3];
        double y = m[4] * q[0] + m[5] * q[1] + m[6] * q[2] + m[7];
        double z = m[8] * q[0] + m[9] * q[1] + m[10] * q[2] + m[11];
        u[i] = FW / 2.0 + f * x / (z + dist);
        v[i] = FH / 2.0 + f * y / (z + dist);
        for (int yy = (int)v[i] - 6; yy <= (int)v[i] + 6; yy++)
            for (int xx = (int)u[i] - 6; xx <= (int)u[i] + 6; xx++) {
                if (xx < 0 || yy < 0 || xx >= FW || yy >= FH) continue;
                double d2 = (xx - u[i]) * (xx - u[i]) + (yy - v[i]) * (yy - v[i]);
                int val = img[yy * FW + xx] + (int)(239.0 * exp(-d2 / 8.0));
                img[yy * FW + xx] = val > 255 ? 255 : (unsigned char)val;
            }
    }
    /* find each blob again (weighted centroid in its window) and compare with the projection */
    double err = 0.0;
    for (int i = 0; i < p->n; i++) {
        double sw = 0, su = 0, sv = 0;
        for (int yy = (int)v[i] - 4; yy <= (int)v[i] + 4; yy++)
            for (int xx = (int)u[i] - 4; xx <= (int)u[i] + 4; xx++) {
                if (xx < 0 || yy < 0 || xx >= FW || yy >= FH) continue;
                double w = img[yy * FW + xx] - 16;
                sw += w; su += w * xx; sv += w * yy;
            }
        if (sw > 0) err += hypot(su / sw - u[i], sv / sw - v[i]);
    }
    return p->n ? err / p->n : 0.0;
}

static int write_frame(PmiiBufferItem *item, const Piece *p, const double m[16], double *err)
{
    char head[32];
    int hl = snprintf(head, sizeof head, "P5\n%d %d\n255\n", FW, FH);
    unsigned char *img = malloc(FW * FH);
    *err = render(p, m, img);
    memcpy(item->data, head, hl);
    memcpy(item->data + hl, img, FW * FH);
    item->length = hl + FW * FH;
    free(img);
    return item->length;
}

static void matrix_text(const double m[16], char *out, size_t n)
{
    size_t o = 0;
    for (int i = 0; i < 16; i++) o += snprintf(out + o, n - o, i ? ",%.6f" : "%.6f", m[i]);
}

#define PW g_pw
#define PH g_ph

/* the scanned plate: soft tissue and teeth, brighter where more is crossed, 16 bits */
static void scan_plate(unsigned char *out, int seed)
{
    int x, y, t, teeth = (g_category[0] == 'p' ? 14 : 2) + seed % 3;
    srand((unsigned)(time(NULL) ^ seed));
    for (y = 0; y < PH; y++) {
        for (x = 0; x < PW; x++) {
            double v = 9000.0 + 7000.0 * (double)y / PH;
            for (t = 0; t < teeth; t++) {
                double dx = (x - (t + 0.5) * PW / teeth) / (PW / (2.6 * teeth)), dy = (y - PH * 0.5) / (PH * 0.4);
                double d = dx * dx + dy * dy;
                if (d < 1.0) v += 30000.0 * sqrt(1.0 - d);
                if (d < 0.15) v -= 14000.0;
            }
            v += (rand() % 1601) - 800;
            if (v < 0) v = 0;
            if (v > 65535) v = 65535;
            unsigned short u = (unsigned short)v;
            out[2 * (y * PW + x)] = (unsigned char)(u & 0xff);
            out[2 * (y * PW + x) + 1] = (unsigned char)(u >> 8);
        }
    }
}

/* 2D frame scan: one frame per capture, then completed */
static int wait_for_plate(char *results, int *len, PmiiBufferItem *buffers, int *allocated)
{
    char *xml = NULL;
    int size = PW * PH * 2;
    if (!g_plate) {
        /* the session is complete; the capture runs until stop_capture */
        if (asprintf(&xml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pmii_wait_for_capture_data_results version=\"%s\">"
                     "<manifest><item_count>0</item_count></manifest>"
                     "<finished><result_code>%d</result_code><result_code_name>PMII_CAPTURE_COMPLETED</result_code_name>"
                     "<message>1 frame captured</message></finished></pmii_wait_for_capture_data_results>",
                     g_version, PMII_CAPTURE_COMPLETED) < 0) return PMII_PARAMETER_NULL;
        *allocated = 0;
        put_results(xml, results, len);
        return PMII_CAPTURE_COMPLETED;
    }
    if (*allocated < 1 || buffers[0].capacity < size || !buffers[0].data) {
        if (asprintf(&xml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pmii_wait_for_capture_data_results version=\"%s\">"
                     "<manifest><item_count>0</item_count></manifest>"
                     "<next_frames><frame_size>%d</frame_size><frame_count>1</frame_count></next_frames>"
                     "</pmii_wait_for_capture_data_results>", g_version, size) < 0) return PMII_PARAMETER_NULL;
        *allocated = 0;
        put_results(xml, results, len);
        return PMII_CAPTURE_BUFFER_CAPACITY;
    }
    scan_plate(buffers[0].data, atoi(g_patient));
    buffers[0].length = size;
    if (asprintf(&xml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pmii_wait_for_capture_data_results version=\"%s\">"
                 "<manifest><item_count>1</item_count><written_items kind=\"frame\"><item_index>0</item_index>"
                 "<dataset_index>0</dataset_index><frame_index>0</frame_index><frame_count>1</frame_count></written_items></manifest>"
                 "<dataset kind=\"frame\" index=\"0\"><item_current_count>1</item_current_count>"
                 "<item_estimate_count>1</item_estimate_count><item_returned_count>1</item_returned_count>"
                 "<frame_traits><categories><category>%s</category></categories>"
                 "<metadata><scanner_name>Stand-in %s</scanner_name><scanner_serial_no>0</scanner_serial_no>"
                 "<patient_id>%s</patient_id></metadata></frame_traits>"
                 "<frame index=\"0\"><datatype>uint16</datatype><image_format>raw</image_format><width>%d</width>"
                 "<height>%d</height><data_size_bytes>%d</data_size_bytes><pixelsize_um>%d</pixelsize_um></frame></dataset>"
                 "</pmii_wait_for_capture_data_results>", g_version, g_category, g_category[0] == 'p' ? "viso" : "plate scanner",
                 g_patient, PW, PH, size, g_um) < 0)
        return PMII_PARAMETER_NULL;
    *allocated = 1;
    g_plate = 0;
    put_results(xml, results, len);
    return PMII_OK;
}

static int wait_for_capture_data(const char *options, char *results, int *len,
                                 PmiiBufferItem *buffers, int *allocated)
{
    (void)options;
    char *xml = NULL;
    int frameSize = (int)strlen("P5\n320 240\n255\n") + FW * FH;
    if (!g_capturing) return PMII_CAPTURE_NOT_RUNNING;
    if (!buffers || !allocated) return PMII_PARAMETER_NULL;
    if (g_ps2) return wait_for_plate(results, len, buffers, allocated);
    if (g_frameset >= FRAMESETS) {
        g_capturing = 0;
        if (asprintf(&xml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pmii_wait_for_capture_data_results version=\"%s\">"
                     "<finished><result_code>%d</result_code><result_code_name>PMII_CAPTURE_COMPLETED</result_code_name>"
                     "<message>%d framesets captured</message><completed_datasets><feature>jaw_motion</feature>"
                     "</completed_datasets></finished></pmii_wait_for_capture_data_results>",
                     g_version, PMII_CAPTURE_COMPLETED, g_frameset) < 0) return PMII_PARAMETER_NULL;
        *allocated = 0;
        put_results(xml, results, len);
        return PMII_CAPTURE_COMPLETED;
    }
    if (*allocated < 2 || buffers[0].capacity < frameSize || buffers[1].capacity < frameSize
        || !buffers[0].data || !buffers[1].data) {
        if (asprintf(&xml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pmii_wait_for_capture_data_results version=\"%s\">"
                     "<next_frames><frame_size>%d</frame_size><frame_count>2</frame_count></next_frames>"
                     "</pmii_wait_for_capture_data_results>", g_version, frameSize) < 0) return PMII_PARAMETER_NULL;
        *allocated = 0;
        put_results(xml, results, len);
        return PMII_CAPTURE_BUFFER_CAPACITY;
    }
    usleep(33000); /* one camera frame at 30 fps */
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    int ms = (int)((now.tv_sec - g_start.tv_sec) * 1000 + (now.tv_nsec - g_start.tv_nsec) / 1000000);

    double low[16], up[16], errLow, errUp;
    char mLow[256], mUp[256];
    pose(4.0 * g_frameset, 0.0, 0.0, low);   /* the jaw opens 4 degrees per frameset */
    pose(0.0, 0.0, 0.0, up);
    write_frame(&buffers[0], &g_lower, low, &errLow);
    write_frame(&buffers[1], &g_upper, up, &errUp);
    matrix_text(low, mLow, sizeof mLow);
    matrix_text(up, mUp, sizeof mUp);
    const char *status = (g_lower.n >= 3 && g_upper.n >= 3) ? "success" : "error_markers_not_found";
    if (asprintf(&xml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pmii_wait_for_capture_data_results version=\"%s\">"
                 "<jawmotion_dataset><jawmotion_traits><frame_width>%d</frame_width><frame_height>%d</frame_height></jawmotion_traits>"
                 "<jawmotion_frameset><frameset_index>%d</frameset_index><timestamp_ms>%d</timestamp_ms><status>%s</status>"
                 "<frame_low><item_index>0</item_index><format>pgm</format></frame_low>"
                 "<frame_up><item_index>1</item_index><format>pgm</format></frame_up>"
                 "<tracking_low><transformation_4x4>%s</transformation_4x4><reprojection_error>%.6f</reprojection_error></tracking_low>"
                 "<tracking_up><transformation_4x4>%s</transformation_4x4><reprojection_error>%.6f</reprojection_error></tracking_up>"
                 "</jawmotion_frameset></jawmotion_dataset>"
                 "<next_frames><frame_size>%d</frame_size><frame_count>2</frame_count></next_frames>"
                 "</pmii_wait_for_capture_data_results>",
                 g_version, FW, FH, g_frameset, ms, status, mLow, errLow, mUp, errUp, frameSize) < 0)
        return PMII_PARAMETER_NULL;
    *allocated = 2;
    g_frameset++;
    put_results(xml, results, len);
    return PMII_OK;
}

static PmiiApiV1 g_api = {
    NULL, initialize, start_capture, NULL, NULL, stop_capture, exit_api,
    get_parameters, get_results_xml, wait_for_capture_data, NULL, NULL
};

int PMII_get_library_compatibility_version(int *major, int *minor, int *patch)
{
    if (!major || !minor || !patch) return PMII_PARAMETER_NULL;
    *major = VER_MAJOR; *minor = VER_MINOR; *patch = VER_PATCH;
    return PMII_OK;
}

PmiiApiV1 *PMII_get_pmiiapi_v1(int *apiMinor, int *apiPatch)
{
    if (apiMinor) *apiMinor = VER_MINOR;
    if (apiPatch) *apiPatch = VER_PATCH;
    return &g_api;
}
