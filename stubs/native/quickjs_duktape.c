/*
 * Stand-in for the native QuickJS library of fi.selbenix.quickjs.QuickJs: implements its JNI methods
 * on Debian's Duktape (duktape-dev), since no QuickJS build for this JVM is served.
 * A context is a Duktape heap. Evaluated code runs as indirect eval code, so `var` and function
 * declarations become globals and the value of the last expression is returned. Strings cross as
 * UTF-16 <-> CESU-8, which is how Duktape stores them. JS values come to Java as null, Boolean,
 * Integer/Long/Float/Double (by the declared type, else Integer when integral, else Double) or String;
 * other values come as null. A JS error reaches Java as a RuntimeException with the error's stack text.
 */
#include <jni.h>
#include <duktape.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct Binding {
    struct Binding *next;
    jobject object, method, paramTypes, returnType;
} Binding;

typedef struct {
    duk_context *duk;
    JNIEnv *env; /* the env of the JNI call running on this context, for calls back into Java */
    Binding *bindings;
    duk_uarridx_t nextKey;
} Context;

static jclass cObject, cString, cBoolean, cInteger, cLong, cFloat, cDouble, cNumber, cRuntimeException,
    cIllegalState, cIllegalArgument, cInvocationTarget;
static jobject tInt, tLong, tFloat, tDouble, tVoid;
static jmethodID mBooleanValueOf, mBooleanValue, mIntegerValueOf, mLongValueOf, mFloatValueOf, mDoubleValueOf,
    mDoubleValue, mInvoke, mGetName, mGetParameterTypes, mGetReturnType, mToString, mGetCause;

static jclass globalClass(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    jclass global = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return global;
}

static jobject primitiveType(JNIEnv *env, jclass box) {
    jfieldID f = (*env)->GetStaticFieldID(env, box, "TYPE", "Ljava/lang/Class;");
    return (*env)->NewGlobalRef(env, (*env)->GetStaticObjectField(env, box, f));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    cObject = globalClass(env, "java/lang/Object");
    cString = globalClass(env, "java/lang/String");
    cBoolean = globalClass(env, "java/lang/Boolean");
    cInteger = globalClass(env, "java/lang/Integer");
    cLong = globalClass(env, "java/lang/Long");
    cFloat = globalClass(env, "java/lang/Float");
    cDouble = globalClass(env, "java/lang/Double");
    cNumber = globalClass(env, "java/lang/Number");
    cRuntimeException = globalClass(env, "java/lang/RuntimeException");
    cIllegalState = globalClass(env, "java/lang/IllegalStateException");
    cIllegalArgument = globalClass(env, "java/lang/IllegalArgumentException");
    cInvocationTarget = globalClass(env, "java/lang/reflect/InvocationTargetException");
    jclass cVoid = globalClass(env, "java/lang/Void"), cMethod = globalClass(env, "java/lang/reflect/Method");
    tInt = primitiveType(env, cInteger);
    tLong = primitiveType(env, cLong);
    tFloat = primitiveType(env, cFloat);
    tDouble = primitiveType(env, cDouble);
    tVoid = primitiveType(env, cVoid);
    mBooleanValueOf = (*env)->GetStaticMethodID(env, cBoolean, "valueOf", "(Z)Ljava/lang/Boolean;");
    mBooleanValue = (*env)->GetMethodID(env, cBoolean, "booleanValue", "()Z");
    mIntegerValueOf = (*env)->GetStaticMethodID(env, cInteger, "valueOf", "(I)Ljava/lang/Integer;");
    mLongValueOf = (*env)->GetStaticMethodID(env, cLong, "valueOf", "(J)Ljava/lang/Long;");
    mFloatValueOf = (*env)->GetStaticMethodID(env, cFloat, "valueOf", "(F)Ljava/lang/Float;");
    mDoubleValueOf = (*env)->GetStaticMethodID(env, cDouble, "valueOf", "(D)Ljava/lang/Double;");
    mDoubleValue = (*env)->GetMethodID(env, cNumber, "doubleValue", "()D");
    mInvoke = (*env)->GetMethodID(env, cMethod, "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    mGetName = (*env)->GetMethodID(env, cMethod, "getName", "()Ljava/lang/String;");
    mGetParameterTypes = (*env)->GetMethodID(env, cMethod, "getParameterTypes", "()[Ljava/lang/Class;");
    mGetReturnType = (*env)->GetMethodID(env, cMethod, "getReturnType", "()Ljava/lang/Class;");
    mToString = (*env)->GetMethodID(env, cObject, "toString", "()Ljava/lang/String;");
    mGetCause = (*env)->GetMethodID(env, cInvocationTarget, "getCause", "()Ljava/lang/Throwable;");
    return JNI_VERSION_1_6;
}

static void fatal(void *udata, const char *msg) {
    fprintf(stderr, "Duktape fatal error: %s\n", msg ? msg : "");
    abort();
}

static Context *contextOf(duk_context *duk) {
    duk_memory_functions functions;
    duk_get_memory_functions(duk, &functions);
    return (Context *) functions.udata;
}

/* Pushes a Java string as CESU-8, one UTF-8 sequence per UTF-16 unit. */
static void pushString(JNIEnv *env, duk_context *duk, jstring string) {
    jsize length = (*env)->GetStringLength(env, string);
    const jchar *chars = (*env)->GetStringChars(env, string, NULL);
    char *out = malloc(3 * (size_t) length + 1), *p = out;
    for (jsize i = 0; i < length; i++) {
        jchar c = chars[i];
        if (c < 0x80) {
            *p++ = (char) c;
        } else if (c < 0x800) {
            *p++ = (char) (0xC0 | (c >> 6));
            *p++ = (char) (0x80 | (c & 0x3F));
        } else {
            *p++ = (char) (0xE0 | (c >> 12));
            *p++ = (char) (0x80 | ((c >> 6) & 0x3F));
            *p++ = (char) (0x80 | (c & 0x3F));
        }
    }
    (*env)->ReleaseStringChars(env, string, chars);
    duk_push_lstring(duk, out, (duk_size_t) (p - out));
    free(out);
}

/* Makes a Java string of Duktape's (extended) UTF-8; a 4-byte sequence becomes a surrogate pair. */
static jstring newString(JNIEnv *env, const char *in, size_t length) {
    const unsigned char *s = (const unsigned char *) in, *end = s + length;
    jchar *out = malloc(sizeof(jchar) * (length + 1)), *p = out;
    while (s < end) {
        unsigned int c = *s++, extra = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        if (extra) c &= 0x3F >> extra;
        for (; extra && s < end; extra--) c = (c << 6) | (*s++ & 0x3F);
        if (c >= 0x10000) {
            c -= 0x10000;
            *p++ = (jchar) (0xD800 | (c >> 10));
            *p++ = (jchar) (0xDC00 | (c & 0x3FF));
        } else {
            *p++ = (jchar) c;
        }
    }
    jstring result = (*env)->NewString(env, out, (jsize) (p - out));
    free(out);
    return result;
}

static jstring stringAt(JNIEnv *env, duk_context *duk, duk_idx_t idx) {
    duk_size_t length;
    const char *s = duk_get_lstring(duk, idx, &length);
    return newString(env, s, length);
}

static void pushJava(JNIEnv *env, duk_context *duk, jobject value) {
    if (value == NULL) {
        duk_push_null(duk);
    } else if ((*env)->IsInstanceOf(env, value, cString)) {
        pushString(env, duk, (jstring) value);
    } else if ((*env)->IsInstanceOf(env, value, cBoolean)) {
        duk_push_boolean(duk, (*env)->CallBooleanMethod(env, value, mBooleanValue));
    } else if ((*env)->IsInstanceOf(env, value, cNumber)) {
        duk_push_number(duk, (*env)->CallDoubleMethod(env, value, mDoubleValue));
    } else {
        duk_push_undefined(duk);
    }
}

static int isType(JNIEnv *env, jobject type, jobject primitive, jclass box) {
    return type != NULL && ((*env)->IsSameObject(env, type, primitive) || (*env)->IsSameObject(env, type, box));
}

/* Converts the JS value at idx to Java; type is the declared Java type or NULL. */
static jobject toJava(JNIEnv *env, duk_context *duk, duk_idx_t idx, jobject type) {
    switch (duk_get_type(duk, idx)) {
    case DUK_TYPE_BOOLEAN:
        return (*env)->CallStaticObjectMethod(env, cBoolean, mBooleanValueOf, (jboolean) duk_get_boolean(duk, idx));
    case DUK_TYPE_STRING:
        return stringAt(env, duk, idx);
    case DUK_TYPE_NUMBER: {
        double d = duk_get_number(duk, idx);
        if (isType(env, type, tInt, cInteger)) return (*env)->CallStaticObjectMethod(env, cInteger, mIntegerValueOf, (jint) d);
        if (isType(env, type, tLong, cLong)) return (*env)->CallStaticObjectMethod(env, cLong, mLongValueOf, (jlong) d);
        if (isType(env, type, tFloat, cFloat)) return (*env)->CallStaticObjectMethod(env, cFloat, mFloatValueOf, (jfloat) d);
        if (!isType(env, type, tDouble, cDouble) && d == floor(d) && d >= -2147483648.0 && d <= 2147483647.0)
            return (*env)->CallStaticObjectMethod(env, cInteger, mIntegerValueOf, (jint) d);
        return (*env)->CallStaticObjectMethod(env, cDouble, mDoubleValueOf, d);
    }
    default:
        return NULL;
    }
}

static Context *checkContext(JNIEnv *env, jlong context) {
    Context *c = (Context *) (intptr_t) context;
    if (c == NULL) {
        (*env)->ThrowNew(env, cIllegalState, "Null QuickJs context - did you close your QuickJs?");
        return NULL;
    }
    c->env = env;
    return c;
}

/* Throws the error on the stack top to Java as a RuntimeException. */
static void throwError(JNIEnv *env, duk_context *duk) {
    duk_safe_to_stacktrace(duk, -1);
    jstring message = stringAt(env, duk, -1);
    jobject exception = (*env)->NewObject(env, cRuntimeException,
        (*env)->GetMethodID(env, cRuntimeException, "<init>", "(Ljava/lang/String;)V"), message);
    (*env)->Throw(env, (jthrowable) exception);
}

/* A JS function bound to a Java method by set(): converts the arguments and calls the method. */
static duk_ret_t callJava(duk_context *duk) {
    JNIEnv *env = contextOf(duk)->env;
    duk_idx_t given = duk_get_top(duk);
    duk_push_current_function(duk);
    duk_get_prop_string(duk, -1, DUK_HIDDEN_SYMBOL("binding"));
    Binding *b = (Binding *) duk_get_pointer(duk, -1);
    duk_pop_2(duk);
    jsize count = (*env)->GetArrayLength(env, (jobjectArray) b->paramTypes);
    jobjectArray args = (*env)->NewObjectArray(env, count, cObject, NULL);
    for (jsize i = 0; i < count; i++) {
        jobject type = (*env)->GetObjectArrayElement(env, (jobjectArray) b->paramTypes, i);
        jobject value = i < given ? toJava(env, duk, i, type) : NULL;
        (*env)->SetObjectArrayElement(env, args, i, value);
        (*env)->DeleteLocalRef(env, value);
        (*env)->DeleteLocalRef(env, type);
    }
    jobject result = (*env)->CallObjectMethod(env, b->method, mInvoke, b->object, args);
    (*env)->DeleteLocalRef(env, args);
    jthrowable thrown = (*env)->ExceptionOccurred(env);
    if (thrown != NULL) {
        (*env)->ExceptionClear(env);
        if ((*env)->IsInstanceOf(env, thrown, cInvocationTarget)) {
            jthrowable cause = (jthrowable) (*env)->CallObjectMethod(env, thrown, mGetCause);
            if (cause != NULL) thrown = cause;
        }
        jstring text = (jstring) (*env)->CallObjectMethod(env, thrown, mToString);
        pushString(env, duk, text);
        duk_push_error_object(duk, DUK_ERR_ERROR, "%s", duk_get_string(duk, -1));
        duk_throw(duk);
    }
    if ((*env)->IsSameObject(env, b->returnType, tVoid)) return 0;
    pushJava(env, duk, result);
    return 1;
}

JNIEXPORT jlong JNICALL Java_fi_selbenix_quickjs_QuickJs_createContext(JNIEnv *env, jclass type) {
    Context *c = calloc(1, sizeof(Context));
    if (c == NULL) return 0;
    c->duk = duk_create_heap(NULL, NULL, NULL, c, fatal);
    if (c->duk == NULL) {
        free(c);
        return 0;
    }
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_fi_selbenix_quickjs_QuickJs_destroyContext(JNIEnv *env, jobject thiz, jlong context) {
    Context *c = (Context *) (intptr_t) context;
    if (c == NULL) return;
    duk_destroy_heap(c->duk);
    while (c->bindings != NULL) {
        Binding *b = c->bindings;
        c->bindings = b->next;
        (*env)->DeleteGlobalRef(env, b->object);
        (*env)->DeleteGlobalRef(env, b->method);
        (*env)->DeleteGlobalRef(env, b->paramTypes);
        (*env)->DeleteGlobalRef(env, b->returnType);
        free(b);
    }
    free(c);
}

/* Compiles source as eval code; leaves the function (0) or the error (non-zero) on the stack top. */
static int compileSource(JNIEnv *env, duk_context *duk, jstring source, jstring file) {
    pushString(env, duk, file);
    pushString(env, duk, source);
    duk_size_t length;
    const char *s = duk_get_lstring(duk, -1, &length);
    duk_swap_top(duk, -2);
    int rc = duk_pcompile_lstring_filename(duk, DUK_COMPILE_EVAL, s, length);
    duk_remove(duk, -2);
    return rc;
}

/* Calls the function on the stack top and gives its result as Java, or throws. */
static jobject run(JNIEnv *env, duk_context *duk) {
    jobject result = NULL;
    if (duk_pcall(duk, 0) != DUK_EXEC_SUCCESS) throwError(env, duk);
    else result = toJava(env, duk, -1, NULL);
    duk_pop(duk);
    return result;
}

JNIEXPORT jobject JNICALL Java_fi_selbenix_quickjs_QuickJs_evaluate(JNIEnv *env, jobject thiz, jlong context,
    jstring source, jstring file) {
    Context *c = checkContext(env, context);
    if (c == NULL) return NULL;
    if (compileSource(env, c->duk, source, file) != 0) {
        throwError(env, c->duk);
        duk_pop(c->duk);
        return NULL;
    }
    return run(env, c->duk);
}

JNIEXPORT jbyteArray JNICALL Java_fi_selbenix_quickjs_QuickJs_compile(JNIEnv *env, jobject thiz, jlong context,
    jstring source, jstring file) {
    Context *c = checkContext(env, context);
    if (c == NULL) return NULL;
    jbyteArray result = NULL;
    if (compileSource(env, c->duk, source, file) != 0) {
        throwError(env, c->duk);
    } else {
        duk_dump_function(c->duk);
        duk_size_t size;
        void *data = duk_get_buffer_data(c->duk, -1, &size);
        result = (*env)->NewByteArray(env, (jsize) size);
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) size, (const jbyte *) data);
    }
    duk_pop(c->duk);
    return result;
}

JNIEXPORT jobject JNICALL Java_fi_selbenix_quickjs_QuickJs_execute(JNIEnv *env, jobject thiz, jlong context,
    jbyteArray bytecode) {
    Context *c = checkContext(env, context);
    if (c == NULL) return NULL;
    jsize size = (*env)->GetArrayLength(env, bytecode);
    void *data = duk_push_fixed_buffer(c->duk, (duk_size_t) size);
    (*env)->GetByteArrayRegion(env, bytecode, 0, size, (jbyte *) data);
    duk_load_function(c->duk);
    return run(env, c->duk);
}

JNIEXPORT jlong JNICALL Java_fi_selbenix_quickjs_QuickJs_get(JNIEnv *env, jobject thiz, jlong context, jstring name,
    jobjectArray methods) {
    Context *c = checkContext(env, context);
    if (c == NULL) return 0;
    pushString(env, c->duk, name);
    duk_get_global_string(c->duk, duk_get_string(c->duk, -1));
    if (!duk_is_object(c->duk, -1)) {
        duk_pop_2(c->duk);
        (*env)->ThrowNew(env, cIllegalArgument, "A global JavaScript object with this name was not found");
        return 0;
    }
    /* The object is kept in the heap stash under a key, and the key is the instance handle. */
    duk_uarridx_t key = ++c->nextKey;
    duk_push_heap_stash(c->duk);
    duk_dup(c->duk, -2);
    duk_put_prop_index(c->duk, -2, key);
    duk_pop_3(c->duk);
    return (jlong) key;
}

JNIEXPORT jobject JNICALL Java_fi_selbenix_quickjs_QuickJs_call(JNIEnv *env, jobject thiz, jlong context,
    jlong instance, jobject method, jobjectArray args) {
    Context *c = checkContext(env, context);
    if (c == NULL) return NULL;
    duk_context *duk = c->duk;
    duk_idx_t top = duk_get_top(duk);
    jobject result = NULL;
    duk_push_heap_stash(duk);
    duk_get_prop_index(duk, -1, (duk_uarridx_t) instance);
    jstring name = (jstring) (*env)->CallObjectMethod(env, method, mGetName);
    pushString(env, duk, name);
    duk_get_prop(duk, -2);
    duk_dup(duk, -2);
    jsize count = args == NULL ? 0 : (*env)->GetArrayLength(env, args);
    for (jsize i = 0; i < count; i++) {
        jobject value = (*env)->GetObjectArrayElement(env, args, i);
        pushJava(env, duk, value);
        (*env)->DeleteLocalRef(env, value);
    }
    if (duk_pcall_method(duk, count) != DUK_EXEC_SUCCESS) {
        throwError(env, duk);
    } else {
        jobject returnType = (*env)->CallObjectMethod(env, method, mGetReturnType);
        if (!(*env)->IsSameObject(env, returnType, tVoid)) result = toJava(env, duk, -1, returnType);
    }
    duk_set_top(duk, top);
    return result;
}

JNIEXPORT void JNICALL Java_fi_selbenix_quickjs_QuickJs_set(JNIEnv *env, jobject thiz, jlong context, jstring name,
    jobject object, jobjectArray methods) {
    Context *c = checkContext(env, context);
    if (c == NULL) return;
    duk_context *duk = c->duk;
    duk_push_object(duk);
    jsize count = (*env)->GetArrayLength(env, methods);
    for (jsize i = 0; i < count; i++) {
        jobject method = (*env)->GetObjectArrayElement(env, methods, i);
        Binding *b = malloc(sizeof(Binding));
        b->object = (*env)->NewGlobalRef(env, object);
        b->method = (*env)->NewGlobalRef(env, method);
        b->paramTypes = (*env)->NewGlobalRef(env, (*env)->CallObjectMethod(env, method, mGetParameterTypes));
        b->returnType = (*env)->NewGlobalRef(env, (*env)->CallObjectMethod(env, method, mGetReturnType));
        b->next = c->bindings;
        c->bindings = b;
        duk_push_c_function(duk, callJava, DUK_VARARGS);
        duk_push_pointer(duk, b);
        duk_put_prop_string(duk, -2, DUK_HIDDEN_SYMBOL("binding"));
        pushString(env, duk, (jstring) (*env)->CallObjectMethod(env, method, mGetName));
        duk_swap_top(duk, -2);
        duk_put_prop(duk, -3);
        (*env)->DeleteLocalRef(env, method);
    }
    pushString(env, duk, name);
    duk_swap_top(duk, -2);
    duk_put_global_string(duk, duk_get_string(duk, -2));
    duk_pop(duk);
}
