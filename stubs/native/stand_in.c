/*
 * STAND-IN for the SDK's native libraries (libuffmpeg, libusdl, libuutil, libuext), which are the
 * maker's and cannot be had here. The real ones encode camera and microphone data and publish it to
 * an RTMP server. This stand-in encodes nothing and opens no network connection: it implements the
 * natives of MediaX264Muxer, MediaCodecMuxer and DrmUtil and writes the "published" stream to a
 * file in the folder named by the environment variable STUB_PUBLISH_DIR, the file named after the
 * publish URL's path ("rtmp://host/live/abc" -> "live_abc"). File format: a text line per option
 * ("meta key=value[,extra]"), then per packet a text line "<key> <timestamp> <length>[ <type>]"
 * followed by the packet's bytes. DrmUtil's hidden strings are not here: it returns empty strings.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_OPTIONS 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int log_level;

/* Opens the file for a publish URL; returns NULL with *code set to a negative errno. */
static FILE *open_target(const char *url, int *code) {
    const char *dir = getenv("STUB_PUBLISH_DIR");
    const char *host = url ? strstr(url, "://") : NULL;
    const char *path = host ? strchr(host + 3, '/') : NULL;
    char name[1024];
    FILE *file;
    if (!dir || !path || !path[1]) {
        *code = -EINVAL;
        return NULL;
    }
    mkdir(dir, 0755);
    snprintf(name, sizeof name, "%s/%s", dir, path + 1);
    for (char *c = name + strlen(dir) + 1; *c; c++) {
        if (*c == '/' || *c == ':' || *c == '?') *c = '_';
    }
    file = fopen(name, "wb");
    if (!file) *code = -errno;
    return file;
}

static char *copy_string(JNIEnv *env, jstring value) {
    const char *chars;
    char *copy;
    if (!value) return NULL;
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

/* ---- MediaX264Muxer ---- */

typedef struct {
    jobject weak_this;
    jclass clazz;
    char *keys[MAX_OPTIONS];
    char *values[MAX_OPTIONS];
    char *extras[MAX_OPTIONS];
    int count;
    FILE *file;
} x264_muxer;

static jfieldID handle_field(JNIEnv *env, jobject thiz) {
    jclass clazz = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, clazz, "mNativeMediaExter", "J");
}

static x264_muxer *get_muxer(JNIEnv *env, jobject thiz) {
    return (x264_muxer *) (intptr_t) (*env)->GetLongField(env, thiz, handle_field(env, thiz));
}

static void post_event(JNIEnv *env, x264_muxer *m, int what, int arg1) {
    jmethodID post = (*env)->GetStaticMethodID(env, m->clazz, "postEventFromNative",
                                               "(Ljava/lang/Object;IIILjava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, m->clazz, post, m->weak_this, what, arg1, 0, NULL);
}

static int find_option(x264_muxer *m, const char *key) {
    for (int i = 0; i < m->count; i++) {
        if (strcmp(m->keys[i], key) == 0) return i;
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_selvalio_live_internal_MediaX264Muxer_native_1init(
        JNIEnv *env, jobject thiz, jobject weak_this, jint type) {
    x264_muxer *m = calloc(1, sizeof *m);
    m->weak_this = (*env)->NewGlobalRef(env, weak_this);
    m->clazz = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
    (*env)->SetLongField(env, thiz, handle_field(env, thiz), (jlong) (intptr_t) m);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_selvalio_live_internal_MediaX264Muxer_native_1set__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(
        JNIEnv *env, jobject thiz, jstring key, jstring value, jstring extra) {
    x264_muxer *m = get_muxer(env, thiz);
    char *k = copy_string(env, key);
    int i;
    if (!m || !k) return -EINVAL;
    pthread_mutex_lock(&lock);
    i = find_option(m, k);
    if (i < 0 && m->count < MAX_OPTIONS) i = m->count++;
    if (i >= 0) {
        free(m->keys[i]);
        free(m->values[i]);
        free(m->extras[i]);
        m->keys[i] = k;
        m->values[i] = copy_string(env, value);
        m->extras[i] = copy_string(env, extra);
        if (m->file) {
            fprintf(m->file, "meta %s=%s\n", k, m->values[i] ? m->values[i] : "");
            fflush(m->file);
        }
    } else {
        free(k);
    }
    pthread_mutex_unlock(&lock);
    return i >= 0 ? 0 : -ENOSPC;
}

JNIEXPORT jint JNICALL Java_com_selvalio_live_internal_MediaX264Muxer_native_1set__Ljava_lang_String_2_3BJ(
        JNIEnv *env, jobject thiz, jstring key, jbyteArray chunk, jlong timestamp) {
    x264_muxer *m = get_muxer(env, thiz);
    const char *k;
    jsize length;
    jbyte *bytes;
    if (!m || !chunk) return -EINVAL;
    k = (*env)->GetStringUTFChars(env, key, NULL);
    length = (*env)->GetArrayLength(env, chunk);
    bytes = (*env)->GetByteArrayElements(env, chunk, NULL);
    pthread_mutex_lock(&lock);
    if (m->file) {
        fprintf(m->file, "%s %lld %d\n", k, (long long) timestamp, (int) length);
        fwrite(bytes, 1, length, m->file);
        fflush(m->file);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, chunk, bytes, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return m->file ? 0 : -EPIPE;
}

JNIEXPORT jstring JNICALL Java_com_selvalio_live_internal_MediaX264Muxer_native_1get(
        JNIEnv *env, jobject thiz, jstring key) {
    x264_muxer *m = get_muxer(env, thiz);
    char *k = copy_string(env, key);
    jstring result = NULL;
    int i;
    if (!m || !k) return NULL;
    pthread_mutex_lock(&lock);
    i = find_option(m, k);
    if (i >= 0 && m->values[i]) result = (*env)->NewStringUTF(env, m->values[i]);
    pthread_mutex_unlock(&lock);
    free(k);
    return result;
}

JNIEXPORT jint JNICALL Java_com_selvalio_live_internal_MediaX264Muxer_native_1start(
        JNIEnv *env, jobject thiz, jint timeout) {
    x264_muxer *m = get_muxer(env, thiz);
    int code = 0, i;
    if (!m) return -EINVAL;
    pthread_mutex_lock(&lock);
    if (!m->file) {
        i = find_option(m, "output_url");
        m->file = open_target(i >= 0 ? m->values[i] : NULL, &code);
        for (i = 0; m->file && i < m->count; i++) {
            fprintf(m->file, "meta %s=%s%s%s\n", m->keys[i], m->values[i] ? m->values[i] : "",
                    m->extras[i] ? "," : "", m->extras[i] ? m->extras[i] : "");
        }
        if (m->file) fflush(m->file);
    }
    pthread_mutex_unlock(&lock);
    post_event(env, m, code == 0 ? 907 : 264, code);
    return code;
}

static jint close_muxer(JNIEnv *env, jobject thiz, int release) {
    x264_muxer *m = get_muxer(env, thiz);
    if (!m) return -EINVAL;
    pthread_mutex_lock(&lock);
    if (m->file) {
        fclose(m->file);
        m->file = NULL;
    }
    pthread_mutex_unlock(&lock);
    /* The struct stays allocated: a capture thread may still hold the handle it read. */
    if (release) (*env)->SetLongField(env, thiz, handle_field(env, thiz), 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_selvalio_live_internal_MediaX264Muxer_native_1pause(
        JNIEnv *env, jobject thiz, jint timeout) {
    return get_muxer(env, thiz) ? 0 : -EINVAL;
}

JNIEXPORT jint JNICALL Java_com_selvalio_live_internal_MediaX264Muxer_native_1stop(JNIEnv *env, jobject thiz) {
    return close_muxer(env, thiz, 0);
}

JNIEXPORT jint JNICALL Java_com_selvalio_live_internal_MediaX264Muxer_native_1reset(JNIEnv *env, jobject thiz) {
    return close_muxer(env, thiz, 0);
}

JNIEXPORT jint JNICALL Java_com_selvalio_live_internal_MediaX264Muxer_native_1release(JNIEnv *env, jobject thiz) {
    return close_muxer(env, thiz, 1);
}

JNIEXPORT void JNICALL Java_com_selvalio_live_internal_MediaX264Muxer_native_1finalize(JNIEnv *env, jobject thiz) {
    close_muxer(env, thiz, 1);
}

JNIEXPORT void JNICALL Java_com_selvalio_live_internal_MediaX264Muxer_setNativeLogLevel(
        JNIEnv *env, jobject thiz, jint level) {
    log_level = level;
}

/* ---- MediaCodecMuxer: no handle field, so each Java object keeps a slot here ---- */

#define MAX_CODEC_MUXERS 32

static struct {
    jweak owner;
    FILE *file;
} codec_muxers[MAX_CODEC_MUXERS];

static int codec_slot(JNIEnv *env, jobject thiz, int create) {
    int free_slot = -1;
    for (int i = 0; i < MAX_CODEC_MUXERS; i++) {
        if (codec_muxers[i].owner && (*env)->IsSameObject(env, codec_muxers[i].owner, thiz)) return i;
        if (free_slot < 0 && (!codec_muxers[i].owner || (*env)->IsSameObject(env, codec_muxers[i].owner, NULL))) {
            free_slot = i;
        }
    }
    if (!create || free_slot < 0) return -1;
    if (codec_muxers[free_slot].owner) (*env)->DeleteWeakGlobalRef(env, codec_muxers[free_slot].owner);
    if (codec_muxers[free_slot].file) fclose(codec_muxers[free_slot].file);
    codec_muxers[free_slot].owner = (*env)->NewWeakGlobalRef(env, thiz);
    codec_muxers[free_slot].file = NULL;
    return free_slot;
}

JNIEXPORT jint JNICALL Java_com_selvalio_live_internal_MediaCodecMuxer_prepare(
        JNIEnv *env, jobject thiz, jstring target, jint width, jint height, jint frame_rate, jint bitrate) {
    char *url = copy_string(env, target);
    int code = 0, slot;
    pthread_mutex_lock(&lock);
    slot = codec_slot(env, thiz, 1);
    if (slot < 0) {
        code = -ENOSPC;
    } else if (!codec_muxers[slot].file) {
        codec_muxers[slot].file = open_target(url, &code);
        if (codec_muxers[slot].file) {
            fprintf(codec_muxers[slot].file, "meta output_url=%s\nmeta size=%dx%d\nmeta framerate=%d\nmeta bitrate=%d\n",
                    url, width, height, frame_rate, bitrate);
            fflush(codec_muxers[slot].file);
        }
    }
    pthread_mutex_unlock(&lock);
    free(url);
    return code;
}

JNIEXPORT jint JNICALL Java_com_selvalio_live_internal_MediaCodecMuxer_writePacket(
        JNIEnv *env, jobject thiz, jobject data, jint is_video, jint size, jint type, jlong stamp) {
    jclass buffer_class = (*env)->GetObjectClass(env, data);
    jint position = (*env)->CallIntMethod(env, data, (*env)->GetMethodID(env, buffer_class, "position", "()I"));
    jbyte *bytes = (*env)->GetDirectBufferAddress(env, data);
    jbyteArray array = NULL;
    jbyte *elements = NULL;
    int code = 0, slot;
    if (!bytes) {
        /* A heap buffer: its bytes are the backing array's, from arrayOffset() on. */
        position += (*env)->CallIntMethod(env, data, (*env)->GetMethodID(env, buffer_class, "arrayOffset", "()I"));
        array = (*env)->CallObjectMethod(env, data, (*env)->GetMethodID(env, buffer_class, "array", "()[B"));
        if ((*env)->ExceptionCheck(env) || !array) {
            (*env)->ExceptionClear(env);
            return -EINVAL;
        }
        bytes = elements = (*env)->GetByteArrayElements(env, array, NULL);
    }
    pthread_mutex_lock(&lock);
    slot = codec_slot(env, thiz, 0);
    if (slot < 0 || !codec_muxers[slot].file) {
        code = -EPIPE;
    } else {
        fprintf(codec_muxers[slot].file, "%s %lld %d %d\n", is_video ? "video" : "audio", (long long) stamp, size, type);
        fwrite(bytes + position, 1, size, codec_muxers[slot].file);
        fflush(codec_muxers[slot].file);
    }
    pthread_mutex_unlock(&lock);
    if (elements) (*env)->ReleaseByteArrayElements(env, array, elements, JNI_ABORT);
    return code;
}

JNIEXPORT void JNICALL Java_com_selvalio_live_internal_MediaCodecMuxer_release(JNIEnv *env, jobject thiz) {
    int slot;
    pthread_mutex_lock(&lock);
    slot = codec_slot(env, thiz, 0);
    if (slot >= 0 && codec_muxers[slot].file) {
        fclose(codec_muxers[slot].file);
        codec_muxers[slot].file = NULL;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_selvalio_live_internal_MediaCodecMuxer_setNativeLogLevel(
        JNIEnv *env, jobject thiz, jint level) {
    log_level = level;
}

/* ---- DrmUtil ---- */

JNIEXPORT jbyteArray JNICALL Java_com_selvalio_player_internal_DrmUtil_native_1get_1rkey(JNIEnv *env, jclass clazz) {
    jbyte key[16];
    jbyteArray result = (*env)->NewByteArray(env, sizeof key);
    FILE *random = fopen("/dev/urandom", "rb");
    if (!random || fread(key, 1, sizeof key, random) != sizeof key) {
        if (random) fclose(random);
        return NULL;
    }
    fclose(random);
    (*env)->SetByteArrayRegion(env, result, 0, sizeof key, key);
    return result;
}

/* The real library returns hidden strings here; the stand-in holds none of them. */
JNIEXPORT jobjectArray JNICALL Java_com_selvalio_player_internal_DrmUtil_native_1get_1string(JNIEnv *env, jclass clazz) {
    jstring empty = (*env)->NewStringUTF(env, "");
    return (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), empty);
}
