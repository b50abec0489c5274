/*
 * Stand-in for the fingerprint sensor vendor's native algorithm library (libfpr_jni.so), which
 * com.fm.bio.FPM loads in its static initializer. Not the vendor's algorithm: it implements FPM's
 * five native methods plainly. A feature is the 512 bytes the sensor (or its stand-in) extracts;
 * a template is the feature the three enrolment presses agree on; two features match when at
 * least MATCH_PERCENT of their bytes are equal. So the same finger matches and another does not.
 */
#include <jni.h>
#include <string.h>

#define FEATURE_LEN 512
#define MATCH_PERCENT 90

static int ihv_set = 0;

static int similar(const jbyte *a, const jbyte *b) {
    int same = 0;
    for (int i = 0; i < FEATURE_LEN; i++) {
        if (a[i] == b[i]) same++;
    }
    return same * 100 >= FEATURE_LEN * MATCH_PERCENT;
}

static int long_enough(JNIEnv *env, jbyteArray a, jsize n) {
    return a != NULL && (*env)->GetArrayLength(env, a) >= n;
}

/* The code the sensor is given back: its key folded into half the length. */
JNIEXPORT jint JNICALL Java_com_fm_bio_FPM_GetIHVCode(JNIEnv *env, jobject self, jbyteArray devInfo, jbyteArray ihv) {
    if (devInfo == NULL || ihv == NULL) return -1;
    jsize n = (*env)->GetArrayLength(env, ihv);
    jsize k = (*env)->GetArrayLength(env, devInfo);
    jbyte *key = (*env)->GetByteArrayElements(env, devInfo, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, ihv, NULL);
    for (jsize i = 0; i < n; i++) {
        out[i] = (jbyte) (key[i % k] ^ key[(i + n) % k]);
    }
    (*env)->ReleaseByteArrayElements(env, devInfo, key, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, ihv, out, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fm_bio_FPM_SetIHVCode(JNIEnv *env, jobject self, jbyteArray ihv) {
    if (ihv == NULL) return -1;
    ihv_set = 1;
    return 0;
}

/* Three presses of one finger give its template; presses that disagree are refused. */
JNIEXPORT jint JNICALL Java_com_fm_bio_FPM_Enroll(JNIEnv *env, jobject self, jbyteArray f1, jbyteArray f2,
                                                  jbyteArray f3, jbyteArray rom) {
    if (!ihv_set) return -5;
    if (!long_enough(env, f1, FEATURE_LEN) || !long_enough(env, f2, FEATURE_LEN)
            || !long_enough(env, f3, FEATURE_LEN) || !long_enough(env, rom, FEATURE_LEN)) return -1;
    jbyte *a = (*env)->GetByteArrayElements(env, f1, NULL);
    jbyte *b = (*env)->GetByteArrayElements(env, f2, NULL);
    jbyte *c = (*env)->GetByteArrayElements(env, f3, NULL);
    int ok = similar(a, b) && similar(a, c);
    if (ok) (*env)->SetByteArrayRegion(env, rom, 0, FEATURE_LEN, a);
    (*env)->ReleaseByteArrayElements(env, f1, a, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, f2, b, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, f3, c, JNI_ABORT);
    return ok ? 0 : -3;
}

/* 0 when the feature matches the template, else -3. */
JNIEXPORT jint JNICALL Java_com_fm_bio_FPM_Verify(JNIEnv *env, jobject self, jbyteArray image, jbyteArray rom, jint far) {
    if (!ihv_set) return -5;
    if (!long_enough(env, image, FEATURE_LEN) || !long_enough(env, rom, FEATURE_LEN)) return -1;
    jbyte *a = (*env)->GetByteArrayElements(env, image, NULL);
    jbyte *t = (*env)->GetByteArrayElements(env, rom, NULL);
    int ok = similar(a, t);
    (*env)->ReleaseByteArrayElements(env, image, a, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, rom, t, JNI_ABORT);
    return ok ? 0 : -3;
}

/* The index of the first of the count templates in rom that the feature matches, else -3. */
JNIEXPORT jint JNICALL Java_com_fm_bio_FPM_Search(JNIEnv *env, jobject self, jbyteArray image, jbyteArray rom, jint count) {
    if (!ihv_set) return -5;
    if (!long_enough(env, image, FEATURE_LEN) || rom == NULL || count < 0) return -1;
    jsize slots = (*env)->GetArrayLength(env, rom) / FEATURE_LEN;
    if (count > slots) count = slots;
    jbyte *a = (*env)->GetByteArrayElements(env, image, NULL);
    jbyte *db = (*env)->GetByteArrayElements(env, rom, NULL);
    int found = -3;
    for (jint i = 0; i < count && found < 0; i++) {
        if (similar(a, db + (size_t) i * FEATURE_LEN)) found = i;
    }
    (*env)->ReleaseByteArrayElements(env, image, a, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, rom, db, JNI_ABORT);
    return found;
}
