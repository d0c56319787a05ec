/*
 * Stand-in for the voice engine's native library (libpttengine.so). It exports the two natives
 * of com.tencent.av.ptt.PTTInterruptionHandler and only counts their calls; PttEngineStats
 * reads the counts.
 */
#include <jni.h>

static volatile int pauses;
static volatile int resumes;

JNIEXPORT void JNICALL Java_com_tencent_av_ptt_PTTInterruptionHandler_nativePTTInterruptPause(JNIEnv *env, jobject self)
{
    __sync_fetch_and_add(&pauses, 1);
}

JNIEXPORT void JNICALL Java_com_tencent_av_ptt_PTTInterruptionHandler_nativePTTInterruptResume(JNIEnv *env, jobject self)
{
    __sync_fetch_and_add(&resumes, 1);
}

JNIEXPORT jint JNICALL Java_com_tencent_av_ptt_PttEngineStats_pauseCount(JNIEnv *env, jclass cls)
{
    return pauses;
}

JNIEXPORT jint JNICALL Java_com_tencent_av_ptt_PttEngineStats_resumeCount(JNIEnv *env, jclass cls)
{
    return resumes;
}
