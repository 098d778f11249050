/*
 * Stand-in for libedlna.so, the maker's native DLNA renderer library behind
 * the native methods of com.zalletia.emedia.UPnP. The real library can't be
 * had and is not rebuilt here.
 *
 * This is NOT a UPnP stack: it opens no socket, sends no SSDP and serves no
 * description or control, and it never calls the MediaCallback. It only keeps
 * what UPnP hands it (friendly name, UDN, port, running flag, icon path, a
 * global reference to the callback, the last state variable) and gives it
 * back, so that the app's Java side can run on a host without the library.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* Port reported when UPnP asks for 0 (any port). */
#define DEFAULT_PORT 49152

struct edlna {
	char *name;
	char *udn;
	int port;
	int running;
	char *icon;
	jobject callback;
	char *var_name;
	char *var_variable;
	char *var_value;
};

/* A malloc'd copy of a Java string, or NULL for null. */
static char *copy_string(JNIEnv *env, jstring s)
{
	const char *utf;
	char *copy;

	if (s == NULL)
		return NULL;
	utf = (*env)->GetStringUTFChars(env, s, NULL);
	if (utf == NULL)
		return NULL;
	copy = strdup(utf);
	(*env)->ReleaseStringUTFChars(env, s, utf);
	return copy;
}

static struct edlna *ctx_of(jlong lContext)
{
	return (struct edlna *) (intptr_t) lContext;
}

static void drop_callback(JNIEnv *env, struct edlna *ctx)
{
	if (ctx->callback != NULL) {
		(*env)->DeleteGlobalRef(env, ctx->callback);
		ctx->callback = NULL;
	}
}

JNIEXPORT jlong JNICALL Java_com_zalletia_emedia_UPnP_nativeInit(JNIEnv *env,
		jobject thiz, jstring friendlyName, jstring deviceUDN, jint port)
{
	struct edlna *ctx = calloc(1, sizeof(*ctx));

	if (ctx == NULL)
		return 0;
	ctx->name = copy_string(env, friendlyName);
	ctx->udn = copy_string(env, deviceUDN);
	ctx->port = port > 0 ? port : DEFAULT_PORT;
	return (jlong) (intptr_t) ctx;
}

JNIEXPORT jint JNICALL Java_com_zalletia_emedia_UPnP_nativeUninit(JNIEnv *env,
		jobject thiz, jlong lContext)
{
	struct edlna *ctx = ctx_of(lContext);

	if (ctx == NULL)
		return -1;
	drop_callback(env, ctx);
	free(ctx->name);
	free(ctx->udn);
	free(ctx->icon);
	free(ctx->var_name);
	free(ctx->var_variable);
	free(ctx->var_value);
	free(ctx);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalletia_emedia_UPnP_nativeSetStateVariable(
		JNIEnv *env, jobject thiz, jlong lContext, jstring name,
		jstring variable, jstring value)
{
	struct edlna *ctx = ctx_of(lContext);

	if (ctx == NULL)
		return -1;
	free(ctx->var_name);
	free(ctx->var_variable);
	free(ctx->var_value);
	ctx->var_name = copy_string(env, name);
	ctx->var_variable = copy_string(env, variable);
	ctx->var_value = copy_string(env, value);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalletia_emedia_UPnP_nativeAddIcon(JNIEnv *env,
		jobject thiz, jlong lContext, jstring icon)
{
	struct edlna *ctx = ctx_of(lContext);

	if (ctx == NULL)
		return -1;
	free(ctx->icon);
	ctx->icon = copy_string(env, icon);
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_zalletia_emedia_UPnP_nativeIsRunned(
		JNIEnv *env, jobject thiz, jlong lContext)
{
	struct edlna *ctx = ctx_of(lContext);

	return (ctx != NULL && ctx->running) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_zalletia_emedia_UPnP_nativeStart(JNIEnv *env,
		jobject thiz, jlong lContext, jobject callback)
{
	struct edlna *ctx = ctx_of(lContext);

	if (ctx == NULL)
		return -1;
	drop_callback(env, ctx);
	if (callback != NULL)
		ctx->callback = (*env)->NewGlobalRef(env, callback);
	ctx->running = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalletia_emedia_UPnP_nativeGetPort(JNIEnv *env,
		jobject thiz, jlong lContext)
{
	struct edlna *ctx = ctx_of(lContext);

	return ctx != NULL ? ctx->port : -1;
}

JNIEXPORT jint JNICALL Java_com_zalletia_emedia_UPnP_nativeStop(JNIEnv *env,
		jobject thiz, jlong lContext)
{
	struct edlna *ctx = ctx_of(lContext);

	if (ctx == NULL)
		return -1;
	ctx->running = 0;
	drop_callback(env, ctx);
	return 0;
}
