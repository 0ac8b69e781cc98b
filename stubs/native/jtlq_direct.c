/*
 * Part of the stand-in for the native kernel library jtlq_direct (not the product). The product's library
 * reaches the local queue manager; this one hands each native method of com.pelbevia.tlq.basement.ServerKernel
 * that the programs call, with its arguments, to the static method of the same name of stubs.kernel.Kernel
 * (Java, stubs/java), and returns its result; what that method throws reaches the caller.
 * Built by the project's build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *   -o target/native/libjtlq_direct.so stubs/native/jtlq_direct.c
 */
#include <jni.h>
#include <stdarg.h>

#define ID  "Lcom/pelbevia/tlq/basement/TlqId;"
#define HDL "Lcom/pelbevia/tlq/basement/TlqQCUHdl;"
#define OPT "Lcom/pelbevia/tlq/basement/TlqMsgOpt;"
#define MSG "Lcom/pelbevia/tlq/basement/TlqMessage;"
#define QUE "Lcom/pelbevia/tlq/basement/TlqQueInfo;"
#define STR "Ljava/lang/String;"

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_pelbevia_tlq_basement_ServerKernel_##name

/* The static method of stubs.kernel.Kernel, or NULL with an exception pending. */
static jmethodID kernel_method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, "stubs/kernel/Kernel");
    if (*cls == NULL) {
        return NULL;
    }
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

/* Calls an int method of stubs.kernel.Kernel; 0 when it throws (the exception stays pending). */
static jint call_int(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls;
    jmethodID m = kernel_method(env, &cls, name, sig);
    jint result = 0;
    va_list args;
    if (m != NULL) {
        va_start(args, sig);
        result = (*env)->CallStaticIntMethodV(env, cls, m, args);
        va_end(args);
    }
    return result;
}

/* The calls with (TlqId, TlqQCUHdl, TlqMsgOpt). */
#define OPT_CALL(name) \
    NATIVE(jint, name)(JNIEnv *env, jobject self, jobject id, jobject hdl, jobject opt) \
    { return call_int(env, #name, "(" ID HDL OPT ")I", id, hdl, opt); }

NATIVE(jint, tlqConn)(JNIEnv *env, jobject self, jobject id, jobject hdl)
{
    return call_int(env, "tlqConn", "(" ID HDL ")I", id, hdl);
}

NATIVE(jint, tlqDisConn)(JNIEnv *env, jobject self, jobject id, jobject hdl)
{
    return call_int(env, "tlqDisConn", "(" ID HDL ")I", id, hdl);
}

OPT_CALL(tlqOpenQCU)
OPT_CALL(tlqCloseQCU)
OPT_CALL(tlqBegin)
OPT_CALL(tlqCommit)
OPT_CALL(tlqRollback)
OPT_CALL(start)
OPT_CALL(getQue)
OPT_CALL(GoodBye)
OPT_CALL(GetTopic)
OPT_CALL(CreateTempTopic)
OPT_CALL(DeleteTempTopic)

NATIVE(jint, tlqPutMsg)(JNIEnv *env, jobject self, jobject id, jobject hdl, jobject msg, jobject opt)
{
    return call_int(env, "tlqPutMsg", "(" ID HDL MSG OPT ")I", id, hdl, msg, opt);
}

NATIVE(jint, tlqGetMsg)(JNIEnv *env, jobject self, jobject id, jobject hdl, jobject msg, jobject opt, jint flag)
{
    return call_int(env, "tlqGetMsg", "(" ID HDL MSG OPT "I)I", id, hdl, msg, opt, flag);
}

NATIVE(jint, tlqAckMsg)(JNIEnv *env, jobject self, jobject id, jobject hdl, jobject msg, jobject opt, jint acktype)
{
    return call_int(env, "tlqAckMsg", "(" ID HDL MSG OPT "I)I", id, hdl, msg, opt, acktype);
}

NATIVE(jint, tlqCrtTmpQueue)(JNIEnv *env, jobject self, jobject id, jobject hdl, jobject opt, jobject queInfo,
        jstring queName)
{
    return call_int(env, "tlqCrtTmpQueue", "(" ID HDL OPT QUE STR ")I", id, hdl, opt, queInfo, queName);
}

NATIVE(jint, IsLicenseCrypt)(JNIEnv *env, jclass serverKernel)
{
    return call_int(env, "IsLicenseCrypt", "()I");
}

NATIVE(jbyteArray, ReadJndiConf)(JNIEnv *env, jclass serverKernel, jstring path)
{
    jclass cls;
    jmethodID m = kernel_method(env, &cls, "ReadJndiConf", "(" STR ")[B");
    return m == NULL ? NULL : (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m, path);
}
