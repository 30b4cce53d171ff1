/*
 * Stand-in for libaCoDriver: the native sign/road/car detector and the server
 * message cipher, which can't be had here.
 *
 * Detector: nothing is recognised in pixels. A frame carries its "findings" as
 * a text line in the first row of its luma plane (bytes up to the first 0).
 * Records are separated by '|', fields by spaces:
 *   sign FIELD CLASS [OCR text]
 *   road VX VY LBX LBY LTX LTY RBX RBY RTX RTY LSOLID RSOLID STARTUP MVX MVY
 *   car X Y W H ISCAR
 * A sign's box is the sign region FIELD (0 left, 1 right, 2 centre) as given
 * to nativeSetImageParams, its image is that region's luma as a binary PGM and
 * its OCR text the rest of the record. The detection id handed back to Java is
 * the detection's index in the last nativeDetect call.
 *
 * Cipher: AES-128-CBC, PKCS#7 padding, the caller's 16-byte IV and a key fixed
 * here and in the server stand-in ("StandInCipherKey").
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <openssl/evp.h>

#define MAX_DETECTIONS 10
#define ROAD_LEN 16
#define CARS_LEN 5

struct detection {
    int cls;
    int field;
    int box[4];
    unsigned char *pgm;
    int pgm_len;
    char *text;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int img_width, img_height;
static float img_scale = 1.0f;   /* kept; the stand-in does not need it */
static int rois[3][4];           /* left, right, centre: x, y, width, height */
static struct detection dets[MAX_DETECTIONS];
static int det_count;
static unsigned save_counter;

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

static void clear_detections(void)
{
    int i;
    for (i = 0; i < det_count; i++) {
        free(dets[i].pgm);
        free(dets[i].text);
    }
    memset(dets, 0, sizeof dets);
    det_count = 0;
}

/* ---------------------------------------------------------------- parsing */

/* Reads one space-separated integer at *p; 0 if there is none. */
static int next_int(const char **p, int *out)
{
    const char *s = *p;
    char *end;
    long v;

    while (*s == ' ')
        s++;
    if (*s == '\0')
        return 0;
    v = strtol(s, &end, 10);
    if (end == s || (*end != ' ' && *end != '\0'))
        return 0;
    *out = (int) v;
    *p = end;
    return 1;
}

static int read_ints(const char *p, int *out, int n)
{
    int i;
    for (i = 0; i < n; i++)
        if (!next_int(&p, &out[i]))
            return 0;
    return 1;
}

/* Cuts the region out of the luma plane as a binary PGM; NULL if empty. */
static unsigned char *crop_pgm(const unsigned char *luma, const int *roi, int *len)
{
    int x0 = roi[0], y0 = roi[1], x1 = roi[0] + roi[2], y1 = roi[1] + roi[3];
    int w, h, hdr, y;
    unsigned char *buf;

    *len = 0;
    if (luma == NULL)
        return NULL;
    if (x0 < 0) x0 = 0;
    if (y0 < 0) y0 = 0;
    if (x1 > img_width) x1 = img_width;
    if (y1 > img_height) y1 = img_height;
    w = x1 - x0;
    h = y1 - y0;
    if (w <= 0 || h <= 0)
        return NULL;
    buf = malloc(32 + (size_t) w * h);
    if (buf == NULL)
        return NULL;
    hdr = sprintf((char *) buf, "P5\n%d %d\n255\n", w, h);
    for (y = 0; y < h; y++)
        memcpy(buf + hdr + (size_t) y * w, luma + (size_t) (y0 + y) * img_width + x0, w);
    *len = hdr + w * h;
    return buf;
}

static char *trimmed_copy(const char *s)
{
    size_t n;
    char *r;
    while (*s == ' ')
        s++;
    n = strlen(s);
    while (n > 0 && s[n - 1] == ' ')
        n--;
    r = malloc(n + 1);
    if (r != NULL) {
        memcpy(r, s, n);
        r[n] = '\0';
    }
    return r;
}

static void save_luma(const char *dir, const unsigned char *luma)
{
    char path[4096];
    struct timespec ts;
    FILE *f;

    clock_gettime(CLOCK_REALTIME, &ts);
    snprintf(path, sizeof path, "%s/road_%lld_%05u.pgm", dir,
             (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000, save_counter++);
    f = fopen(path, "wb");
    if (f == NULL)
        return;
    fprintf(f, "P5\n%d %d\n255\n", img_width, img_height);
    fwrite(luma, 1, (size_t) img_width * img_height, f);
    fclose(f);
}

/* --------------------------------------------------------------- detector */

JNIEXPORT void JNICALL
Java_com_belvemex_aCoDriver_detector_SignDetector_nativeStart(JNIEnv *env, jclass cls,
        jstring path1, jstring path2, jstring tessPath)
{
    jstring paths[3] = { path1, path2, tessPath };
    int i;
    (void) cls;

    for (i = 0; i < 3; i++) {
        const char *p;
        struct stat st;
        int ok;
        char msg[4200];

        if (paths[i] == NULL) {
            throw_new(env, "java/lang/UnsatisfiedLinkError", "nativeStart: missing path");
            return;
        }
        p = (*env)->GetStringUTFChars(env, paths[i], NULL);
        if (p == NULL)
            return;
        ok = stat(p, &st) == 0;
        snprintf(msg, sizeof msg, "nativeStart: cannot find %s", p);
        (*env)->ReleaseStringUTFChars(env, paths[i], p);
        if (!ok) {
            throw_new(env, "java/lang/UnsatisfiedLinkError", msg);
            return;
        }
    }
    pthread_mutex_lock(&lock);
    clear_detections();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_belvemex_aCoDriver_detector_SignDetector_nativeStop(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    pthread_mutex_lock(&lock);
    clear_detections();
    img_width = img_height = 0;
    img_scale = 1.0f;
    memset(rois, 0, sizeof rois);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_belvemex_aCoDriver_detector_SignDetector_nativeSetImageParams(JNIEnv *env, jclass cls,
        jint width, jint height, jfloat scale, jintArray left, jintArray right, jintArray centre)
{
    jintArray arr[3] = { left, right, centre };
    int i;
    (void) cls;

    pthread_mutex_lock(&lock);
    img_width = width > 0 ? width : 0;
    img_height = height > 0 ? height : 0;
    img_scale = scale;
    for (i = 0; i < 3; i++) {
        memset(rois[i], 0, sizeof rois[i]);
        if (arr[i] != NULL && (*env)->GetArrayLength(env, arr[i]) >= 4)
            (*env)->GetIntArrayRegion(env, arr[i], 0, 4, (jint *) rois[i]);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL
Java_com_belvemex_aCoDriver_detector_SignDetector_nativeDetect(JNIEnv *env, jclass cls,
        jint cameraAngle, jint centreDetection, jbyteArray input, jfloatArray boxes,
        jlongArray ids, jintArray classes, jfloatArray confidences, jintArray fields,
        jint signDetection, jintArray road, jint roadDetection, jintArray cars,
        jint carDetection, jstring saveDir, jint saveImages)
{
    jsize len, limit, max_out;
    jbyte *frame;
    const unsigned char *luma;
    char *text, *rec, *next;
    int road_vals[15], car_vals[CARS_LEN];
    int have_road = 0, have_car = 0, i;
    (void) cls;
    (void) cameraAngle;

    if (input == NULL)
        return 0;
    frame = (*env)->GetByteArrayElements(env, input, NULL);
    if (frame == NULL)
        return 0;
    len = (*env)->GetArrayLength(env, input);

    pthread_mutex_lock(&lock);
    clear_detections();
    /* the luma plane is only usable when the frame holds all of it */
    luma = (img_width > 0 && img_height > 0 && (long) img_width * img_height <= len)
           ? (const unsigned char *) frame : NULL;

    limit = (img_width > 0 && img_width < len) ? img_width : len;
    text = malloc((size_t) limit + 1);
    if (text == NULL)
        goto out;
    for (i = 0; i < limit && frame[i] != 0; i++)
        text[i] = (char) frame[i];
    text[i] = '\0';

    max_out = MAX_DETECTIONS;
    if (boxes == NULL || ids == NULL || classes == NULL || confidences == NULL || fields == NULL)
        max_out = 0;
    else {
        if ((*env)->GetArrayLength(env, boxes) / 4 < max_out) max_out = (*env)->GetArrayLength(env, boxes) / 4;
        if ((*env)->GetArrayLength(env, ids) < max_out) max_out = (*env)->GetArrayLength(env, ids);
        if ((*env)->GetArrayLength(env, classes) < max_out) max_out = (*env)->GetArrayLength(env, classes);
        if ((*env)->GetArrayLength(env, confidences) < max_out) max_out = (*env)->GetArrayLength(env, confidences);
        if ((*env)->GetArrayLength(env, fields) < max_out) max_out = (*env)->GetArrayLength(env, fields);
    }

    for (rec = text; rec != NULL; rec = next) {
        const char *p;
        next = strchr(rec, '|');
        if (next != NULL)
            *next++ = '\0';
        p = rec;
        while (*p == ' ')
            p++;
        if (strncmp(p, "sign ", 5) == 0) {
            int field, klass;
            struct detection *d;
            p += 5;
            if (!signDetection || det_count >= max_out)
                continue;
            if (!next_int(&p, &field) || !next_int(&p, &klass))
                continue;
            if (field < 0 || field > 2 || (field == 2 && !centreDetection))
                continue;
            d = &dets[det_count];
            d->cls = klass;
            d->field = field;
            memcpy(d->box, rois[field], sizeof d->box);
            d->pgm = crop_pgm(luma, rois[field], &d->pgm_len);
            d->text = trimmed_copy(p);
            det_count++;
        } else if (strncmp(p, "road ", 5) == 0) {
            if (read_ints(p + 5, road_vals, 15))
                have_road = 1;
        } else if (strncmp(p, "car ", 4) == 0) {
            if (read_ints(p + 4, car_vals, CARS_LEN))
                have_car = 1;
        }
    }
    free(text);

    for (i = 0; i < det_count; i++) {
        jfloat box[4] = { (jfloat) dets[i].box[0], (jfloat) dets[i].box[1],
                          (jfloat) dets[i].box[2], (jfloat) dets[i].box[3] };
        jlong id = i;
        jint klass = dets[i].cls, field = dets[i].field;
        jfloat conf = 1.0f;
        (*env)->SetFloatArrayRegion(env, boxes, 4 * i, 4, box);
        (*env)->SetLongArrayRegion(env, ids, i, 1, &id);
        (*env)->SetIntArrayRegion(env, classes, i, 1, &klass);
        (*env)->SetFloatArrayRegion(env, confidences, i, 1, &conf);
        (*env)->SetIntArrayRegion(env, fields, i, 1, &field);
    }

    if (roadDetection && road != NULL && (*env)->GetArrayLength(env, road) >= ROAD_LEN) {
        jint v[15] = { 0 };
        if (have_road)
            memcpy(v, road_vals, sizeof v);
        (*env)->SetIntArrayRegion(env, road, 0, 13, v);      /* road[13] is left alone */
        (*env)->SetIntArrayRegion(env, road, 14, 2, v + 13);
    }
    if (carDetection && cars != NULL && (*env)->GetArrayLength(env, cars) >= CARS_LEN) {
        jint v[CARS_LEN] = { 0 };
        if (have_car)
            memcpy(v, car_vals, sizeof v);
        (*env)->SetIntArrayRegion(env, cars, 0, CARS_LEN, v);
    }

    if (saveImages && saveDir != NULL && luma != NULL) {
        const char *dir = (*env)->GetStringUTFChars(env, saveDir, NULL);
        if (dir != NULL) {
            if (dir[0] != '\0')
                save_luma(dir, luma);
            (*env)->ReleaseStringUTFChars(env, saveDir, dir);
        }
    }

out:
    i = det_count;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, input, frame, JNI_ABORT);
    return i;
}

JNIEXPORT jbyteArray JNICALL
Java_com_belvemex_aCoDriver_detector_SignDetector_getLastDetectionImageAtIndex(JNIEnv *env,
        jclass cls, jlong id)
{
    jbyteArray r = NULL;
    (void) cls;

    pthread_mutex_lock(&lock);
    if (id >= 0 && id < det_count && dets[id].pgm != NULL) {
        r = (*env)->NewByteArray(env, dets[id].pgm_len);
        if (r != NULL)
            (*env)->SetByteArrayRegion(env, r, 0, dets[id].pgm_len, (const jbyte *) dets[id].pgm);
    }
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jstring JNICALL
Java_com_belvemex_aCoDriver_detector_SignDetector_getConstraintsInLastDetectionImageAtIndex(
        JNIEnv *env, jclass cls, jlong id)
{
    jstring r;
    (void) cls;

    /* never null: the caller splits the result straight away */
    pthread_mutex_lock(&lock);
    if (id >= 0 && id < det_count && dets[id].text != NULL)
        r = (*env)->NewStringUTF(env, dets[id].text);
    else
        r = (*env)->NewStringUTF(env, "");
    pthread_mutex_unlock(&lock);
    return r;
}

static int clamp255(int v)
{
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* NV21 (Y plane, then interleaved V/U at half resolution) to ARGB ints, BT.601 */
JNIEXPORT void JNICALL
Java_com_belvemex_aCoDriver_detector_SignDetector_nativeConvertYuvToRgba(JNIEnv *env, jclass cls,
        jbyteArray nv21, jintArray out, jint width, jint height)
{
    jbyte *in;
    jint *px;
    long need;
    int x, y;
    (void) cls;

    if (nv21 == NULL || out == NULL || width <= 0 || height <= 0)
        return;
    need = (long) width * height + 2L * ((width + 1) / 2) * ((height + 1) / 2);
    if ((*env)->GetArrayLength(env, nv21) < need
            || (*env)->GetArrayLength(env, out) < (long) width * height)
        return;
    in = (*env)->GetByteArrayElements(env, nv21, NULL);
    if (in == NULL)
        return;
    px = (*env)->GetIntArrayElements(env, out, NULL);
    if (px == NULL) {
        (*env)->ReleaseByteArrayElements(env, nv21, in, JNI_ABORT);
        return;
    }
    for (y = 0; y < height; y++) {
        const unsigned char *yrow = (const unsigned char *) in + (long) y * width;
        const unsigned char *vu = (const unsigned char *) in + (long) width * height
                                  + (long) (y / 2) * 2 * ((width + 1) / 2);
        for (x = 0; x < width; x++) {
            int c = yrow[x] - 16, v = vu[(x / 2) * 2] - 128, u = vu[(x / 2) * 2 + 1] - 128;
            int r, g, b;
            if (c < 0)
                c = 0;
            r = clamp255((298 * c + 409 * v + 128) >> 8);
            g = clamp255((298 * c - 100 * u - 208 * v + 128) >> 8);
            b = clamp255((298 * c + 516 * u + 128) >> 8);
            px[(long) y * width + x] = (jint) (0xff000000u | (unsigned) r << 16 | (unsigned) g << 8 | (unsigned) b);
        }
    }
    (*env)->ReleaseIntArrayElements(env, out, px, 0);
    (*env)->ReleaseByteArrayElements(env, nv21, in, JNI_ABORT);
}

/* ----------------------------------------------------------------- cipher */

static const unsigned char KEY[16] = "StandInCipherKey";   /* 16 bytes, no terminator */

static jbyteArray crypt_message(JNIEnv *env, jbyteArray message, jbyteArray iv, int encrypt)
{
    const char *err_cls = "java/lang/IllegalStateException";
    unsigned char ivb[16];
    unsigned char *in = NULL, *outb = NULL;
    int in_len, n1 = 0, n2 = 0;
    EVP_CIPHER_CTX *ctx = NULL;
    jbyteArray r = NULL;

    if (message == NULL || iv == NULL || (*env)->GetArrayLength(env, iv) < 16) {
        throw_new(env, err_cls, "message or 16-byte IV missing");
        return NULL;
    }
    in_len = (*env)->GetArrayLength(env, message);
    if (!encrypt && (in_len == 0 || in_len % 16 != 0)) {
        throw_new(env, err_cls, "ciphertext length is not a positive multiple of 16");
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, iv, 0, 16, (jbyte *) ivb);
    in = malloc((size_t) in_len + 1);
    outb = malloc((size_t) in_len + 32);
    ctx = EVP_CIPHER_CTX_new();
    if (in == NULL || outb == NULL || ctx == NULL) {
        throw_new(env, "java/lang/OutOfMemoryError", "cipher buffers");
        goto done;
    }
    (*env)->GetByteArrayRegion(env, message, 0, in_len, (jbyte *) in);
    if (EVP_CipherInit_ex(ctx, EVP_aes_128_cbc(), NULL, KEY, ivb, encrypt) != 1
            || EVP_CipherUpdate(ctx, outb, &n1, in, in_len) != 1
            || EVP_CipherFinal_ex(ctx, outb + n1, &n2) != 1) {
        throw_new(env, err_cls, encrypt ? "encryption failed"
                                        : "decryption failed (bad key, IV or padding)");
        goto done;
    }
    r = (*env)->NewByteArray(env, n1 + n2);
    if (r != NULL)
        (*env)->SetByteArrayRegion(env, r, 0, n1 + n2, (const jbyte *) outb);
done:
    EVP_CIPHER_CTX_free(ctx);
    free(in);
    free(outb);
    return r;
}

JNIEXPORT jbyteArray JNICALL
Java_com_belvemex_aCoDriver_data_ServerManager_nativeEncodeMessage(JNIEnv *env, jclass cls,
        jbyteArray message, jbyteArray iv, jlong length)
{
    (void) cls;
    (void) length;
    return crypt_message(env, message, iv, 1);
}

JNIEXPORT jbyteArray JNICALL
Java_com_belvemex_aCoDriver_data_ServerManager_nativeDecodeMessage(JNIEnv *env, jclass cls,
        jbyteArray message, jbyteArray iv, jlong length)
{
    (void) cls;
    (void) length;
    return crypt_message(env, message, iv, 0);
}

JNIEXPORT void JNICALL
Java_com_belvemex_aCoDriver_data_ServerManager_nativeInit(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
}

JNIEXPORT void JNICALL
Java_com_belvemex_aCoDriver_data_ServerManager_nativeRelease(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
}
