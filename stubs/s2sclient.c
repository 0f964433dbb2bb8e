/*
 * Stand-in for the maker's native S2S client library (libs2sclient.so) and the S2S discovery
 * server behind it, which cannot be had. Each native method of com.yy.ent.clients.s2s.S2SClient
 * is handed on to the Java class s2sstub.StandIn (stubs/java), which does the work.
 */
#include <jni.h>

#define S2S(method) Java_com_yy_ent_clients_s2s_S2SClient_##method

static jmethodID standIn(JNIEnv *env, jclass *cls, const char *name, const char *signature)
{
	*cls = (*env)->FindClass(env, "s2sstub/StandIn");
	return *cls ? (*env)->GetStaticMethodID(env, *cls, name, signature) : NULL;
}

JNIEXPORT jlong JNICALL S2S(createMetaServer)(JNIEnv *env, jobject self)
{
	jclass cls;
	jmethodID m = standIn(env, &cls, "createMetaServer", "(Ljava/lang/Object;)J");
	return m ? (*env)->CallStaticLongMethod(env, cls, m, self) : 0;
}

JNIEXPORT jint JNICALL S2S(initialize)(JNIEnv *env, jobject self, jlong pointer,
		jstring account, jstring key, jint type)
{
	jclass cls;
	jmethodID m = standIn(env, &cls, "initialize", "(JLjava/lang/String;Ljava/lang/String;I)I");
	return m ? (*env)->CallStaticIntMethod(env, cls, m, pointer, account, key, type) : -1;
}

JNIEXPORT jint JNICALL S2S(subscribe)(JNIEnv *env, jobject self, jlong pointer, jstring condition)
{
	jclass cls;
	jmethodID m = standIn(env, &cls, "subscribe", "(JLjava/lang/String;)I");
	return m ? (*env)->CallStaticIntMethod(env, cls, m, pointer, condition) : -1;
}

JNIEXPORT jint JNICALL S2S(setMine)(JNIEnv *env, jobject self, jlong pointer, jbyteArray data)
{
	jclass cls;
	jmethodID m = standIn(env, &cls, "setMine", "(J[B)I");
	return m ? (*env)->CallStaticIntMethod(env, cls, m, pointer, data) : -1;
}

JNIEXPORT jobject JNICALL S2S(getMine)(JNIEnv *env, jobject self, jlong pointer)
{
	jclass cls;
	jmethodID m = standIn(env, &cls, "getMine", "(J)Lcom/yy/ent/clients/s2s/S2SMeta;");
	return m ? (*env)->CallStaticObjectMethod(env, cls, m, pointer) : NULL;
}

JNIEXPORT jint JNICALL S2S(delMine)(JNIEnv *env, jobject self, jlong pointer)
{
	jclass cls;
	jmethodID m = standIn(env, &cls, "delMine", "(J)I");
	return m ? (*env)->CallStaticIntMethod(env, cls, m, pointer) : -1;
}

JNIEXPORT jint JNICALL S2S(setGroupId)(JNIEnv *env, jobject self, jlong pointer, jint groupId)
{
	jclass cls;
	jmethodID m = standIn(env, &cls, "setGroupId", "(JI)I");
	return m ? (*env)->CallStaticIntMethod(env, cls, m, pointer, groupId) : -1;
}
