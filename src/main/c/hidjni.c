/*
 * hidjni: the native half of com.evsavio.jni.HIDClassConnector, over hidapi.
 * Every handle passed to Java is a struct connector that holds the opened device (NULL while
 * closed).
 */
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>
#include <hidapi/hidapi.h>
#include "com_evsavio_jni_HIDClassConnector.h"

struct connector {
    hid_device *dev;
};

#define HANDLE(h) ((struct connector *)(intptr_t)(h))
#define THROW(env, ...) throw_hid(env, __func__, __LINE__, __VA_ARGS__)

/* Creates a HIDException, sets its native location and throws it. */
static void throw_hid(JNIEnv *env, const char *func, int line, const char *fmt, ...)
{
    char msg[256];
    va_list args;
    va_start(args, fmt);
    vsnprintf(msg, sizeof msg, fmt, args);
    va_end(args);

    const char *file = strrchr(__FILE__, '/');
    file = file ? file + 1 : __FILE__;

    jclass cls = (*env)->FindClass(env, "com/evsavio/jni/exceptions/HIDException");
    if (cls == NULL) return;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V");
    jmethodID set_location = (*env)->GetMethodID(env, cls, "__jni_setLocation",
            "(Ljava/lang/String;Ljava/lang/String;I)V");
    jobject ex = (*env)->NewObject(env, cls, init, (*env)->NewStringUTF(env, msg));
    if (ex == NULL) return;
    (*env)->CallVoidMethod(env, ex, set_location, (*env)->NewStringUTF(env, func),
            (*env)->NewStringUTF(env, file), (jint)line);
    if ((*env)->ExceptionCheck(env)) return;
    (*env)->Throw(env, (jthrowable)ex);
}

/* hidapi's strings are wchar_t (UTF-32 here); Java's are UTF-16. NULL stays NULL. */
static jstring to_jstring(JNIEnv *env, const wchar_t *s)
{
    if (s == NULL) return NULL;
    size_t n = wcslen(s), len = 0;
    jchar *buf = malloc((2 * n + 1) * sizeof(jchar));
    if (buf == NULL) return NULL;
    for (size_t i = 0; i < n; i++) {
        unsigned long c = (unsigned long)s[i];
        if (c > 0xFFFF) {
            c -= 0x10000;
            buf[len++] = (jchar)(0xD800 + (c >> 10));
            buf[len++] = (jchar)(0xDC00 + (c & 0x3FF));
        } else {
            buf[len++] = (jchar)c;
        }
    }
    jstring result = (*env)->NewString(env, buf, (jsize)len);
    free(buf);
    return result;
}

static void set_string(JNIEnv *env, jobject obj, jclass cls, const char *name, jstring value)
{
    (*env)->SetObjectField(env, obj,
            (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"), value);
}

static void close_device(struct connector *c)
{
    if (c->dev != NULL) {
        hid_close(c->dev);
        c->dev = NULL;
    }
}

JNIEXPORT jlong JNICALL Java_com_evsavio_jni_HIDClassConnector__1hid_1init
  (JNIEnv *env, jclass cls)
{
    if (hid_init() != 0) {
        THROW(env, "hid_init failed");
        return 0;
    }
    struct connector *c = calloc(1, sizeof *c);
    if (c == NULL) THROW(env, "out of memory");
    return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL Java_com_evsavio_jni_HIDClassConnector__1hid_1open__JII
  (JNIEnv *env, jclass cls, jlong handle, jint vid, jint pid)
{
    struct connector *c = HANDLE(handle);
    close_device(c);
    c->dev = hid_open((unsigned short)vid, (unsigned short)pid, NULL);
    if (c->dev == NULL)
        THROW(env, "unable to open device 0x%04X/0x%04X", (unsigned)vid, (unsigned)pid);
}

JNIEXPORT void JNICALL Java_com_evsavio_jni_HIDClassConnector__1hid_1open__JLjava_lang_String_2
  (JNIEnv *env, jclass cls, jlong handle, jstring path)
{
    struct connector *c = HANDLE(handle);
    close_device(c);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return;
    c->dev = hid_open_path(p);
    if (c->dev == NULL) THROW(env, "unable to open device %s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_com_evsavio_jni_HIDClassConnector__1hid_1close
  (JNIEnv *env, jclass cls, jlong handle)
{
    close_device(HANDLE(handle));
}

JNIEXPORT void JNICALL Java_com_evsavio_jni_HIDClassConnector__1free
  (JNIEnv *env, jclass cls, jlong handle)
{
    close_device(HANDLE(handle));
    free(HANDLE(handle));
}

JNIEXPORT jobjectArray JNICALL Java_com_evsavio_jni_HIDClassConnector__1enumerateDevices
  (JNIEnv *env, jclass cls, jlong handle, jint vid, jint pid)
{
    jclass dev_cls = (*env)->FindClass(env, "com/evsavio/jni/HIDDevice");
    if (dev_cls == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, dev_cls, "<init>", "()V");

    struct hid_device_info *list = hid_enumerate((unsigned short)vid, (unsigned short)pid);
    jsize count = 0;
    for (struct hid_device_info *d = list; d != NULL; d = d->next) count++;

    jobjectArray result = (*env)->NewObjectArray(env, count, dev_cls, NULL);
    jsize i = 0;
    for (struct hid_device_info *d = list; d != NULL && result != NULL; d = d->next, i++) {
        jobject dev = (*env)->NewObject(env, dev_cls, init);
        if (dev == NULL) break;
        set_string(env, dev, dev_cls, "path", (*env)->NewStringUTF(env, d->path));
        (*env)->SetIntField(env, dev, (*env)->GetFieldID(env, dev_cls, "vendor_id", "I"),
                d->vendor_id);
        (*env)->SetIntField(env, dev, (*env)->GetFieldID(env, dev_cls, "product_id", "I"),
                d->product_id);
        set_string(env, dev, dev_cls, "manufacturer", to_jstring(env, d->manufacturer_string));
        set_string(env, dev, dev_cls, "product_string", to_jstring(env, d->product_string));
        (*env)->SetObjectArrayElement(env, result, i, dev);
        (*env)->DeleteLocalRef(env, dev);
    }
    hid_free_enumeration(list);
    return result;
}

JNIEXPORT void JNICALL Java_com_evsavio_jni_HIDClassConnector__1hid_1write
  (JNIEnv *env, jclass cls, jlong handle, jbyteArray data)
{
    struct connector *c = HANDLE(handle);
    if (c->dev == NULL) {
        THROW(env, "write: device is not open");
        return;
    }
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) return;
    int written = hid_write(c->dev, (const unsigned char *)bytes, (size_t)len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (written < 0) THROW(env, "hid_write failed");
}

JNIEXPORT jbyteArray JNICALL Java_com_evsavio_jni_HIDClassConnector__1hid_1read
  (JNIEnv *env, jclass cls, jlong handle, jint size)
{
    struct connector *c = HANDLE(handle);
    if (c->dev == NULL) {
        THROW(env, "read: device is not open");
        return NULL;
    }
    unsigned char *buf = malloc(size > 0 ? (size_t)size : 1);
    if (buf == NULL) {
        THROW(env, "out of memory");
        return NULL;
    }
    int n = hid_read(c->dev, buf, (size_t)size);
    jbyteArray result = NULL;
    if (n < 0) {
        THROW(env, "hid_read failed");
    } else {
        result = (*env)->NewByteArray(env, n);
        if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *)buf);
    }
    free(buf);
    return result;
}
