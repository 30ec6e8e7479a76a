/*
 * A stand-in for the native host program that embeds the template engine; it is not the host.
 * It starts the JVM with the classpath in HOST_CLASSPATH, answers NativeNodeFetcher.nativeFetch
 * from a directory store (the value at a/b/c is the JSON file STORE/a/b/c.json), runs one command
 * on TemplateEngine and prints the string that comes back.
 *
 *   host STORE evaluate TEMPLATE [DATA]
 *   host STORE references TEMPLATE [DATA]
 *   host version
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    const char *dir;
} Store;

static Store store;
static jfieldID nativePtrField;

/* Describes a pending Java exception and ends the host. */
static void check(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        exit(1);
    }
}

/* Answers {"a":{"b":{"c":<STORE/a/b/c.json>}}} for the path a/b/c, or "" where there is no file. */
static jstring JNICALL nativeFetch(JNIEnv *env, jobject self, jobjectArray path)
{
    Store *s = (Store *)(intptr_t)(*env)->GetLongField(env, self, nativePtrField);
    jsize n = (*env)->GetArrayLength(env, path);
    char *fileName, *json;
    size_t fileNameLength, jsonLength;
    FILE *fileNameOut = open_memstream(&fileName, &fileNameLength);
    FILE *jsonOut = open_memstream(&json, &jsonLength);

    fputs(s->dir, fileNameOut);
    for (jsize i = 0; i < n; i++) {
        jstring element = (jstring)(*env)->GetObjectArrayElement(env, path, i);
        const char *chars = (*env)->GetStringUTFChars(env, element, NULL);
        fprintf(fileNameOut, "/%s", chars);
        fputs("{\"", jsonOut);
        for (const char *c = chars; *c; c++) {
            if (*c == '"' || *c == '\\')
                fputc('\\', jsonOut);
            fputc(*c, jsonOut);
        }
        fputs("\":", jsonOut);
        (*env)->ReleaseStringUTFChars(env, element, chars);
    }
    fputs(".json", fileNameOut);
    fclose(fileNameOut);

    FILE *file = fopen(fileName, "rb");
    free(fileName);
    if (file == NULL) {
        fclose(jsonOut);
        free(json);
        return (*env)->NewStringUTF(env, "");
    }
    char buffer[4096];
    size_t count;
    while ((count = fread(buffer, 1, sizeof buffer, file)) > 0)
        fwrite(buffer, 1, count, jsonOut);
    fclose(file);
    for (jsize i = 0; i < n; i++)
        fputc('}', jsonOut);
    fclose(jsonOut);

    jstring result = (*env)->NewStringUTF(env, json);
    free(json);
    return result;
}

static int usage(void)
{
    fputs("usage: host STORE evaluate TEMPLATE [DATA]\n"
          "       host STORE references TEMPLATE [DATA]\n"
          "       host version\n", stderr);
    return 2;
}

int main(int argc, char **argv)
{
    int version = argc == 2 && strcmp(argv[1], "version") == 0;
    if (!version && (argc < 4 || argc > 5 ||
                     (strcmp(argv[2], "evaluate") != 0 && strcmp(argv[2], "references") != 0)))
        return usage();

    const char *classpath = getenv("HOST_CLASSPATH");
    char *classpathOption;
    size_t classpathOptionLength;
    FILE *out = open_memstream(&classpathOption, &classpathOptionLength);
    fprintf(out, "-Djava.class.path=%s", classpath != NULL ? classpath : ".");
    fclose(out);

    JavaVMOption options[1] = { { classpathOption, NULL } };
    JavaVMInitArgs vmArgs = { JNI_VERSION_1_8, 1, options, JNI_FALSE };
    JavaVM *jvm;
    JNIEnv *env;
    if (JNI_CreateJavaVM(&jvm, (void **)&env, &vmArgs) != JNI_OK) {
        fputs("host: could not start the JVM\n", stderr);
        return 1;
    }

    jclass engineClass = (*env)->FindClass(env, "com/garberio/red/templateengine/TemplateEngine");
    check(env);
    jstring result;
    if (version) {
        jmethodID getVersion = (*env)->GetStaticMethodID(env, engineClass, "getVersion", "()Ljava/lang/String;");
        check(env);
        result = (jstring)(*env)->CallStaticObjectMethod(env, engineClass, getVersion);
        check(env);
    } else {
        jclass fetcherClass = (*env)->FindClass(env, "com/garberio/red/templateengine/NativeNodeFetcher");
        check(env);
        JNINativeMethod methods[] = {
            { "nativeFetch", "([Ljava/lang/String;)Ljava/lang/String;", (void *)nativeFetch },
        };
        (*env)->RegisterNatives(env, fetcherClass, methods, 1);
        check(env);
        nativePtrField = (*env)->GetFieldID(env, fetcherClass, "m_nativePtr", "J");
        check(env);
        jobject fetcher = (*env)->NewObject(env, fetcherClass, (*env)->GetMethodID(env, fetcherClass, "<init>", "()V"));
        check(env);
        store.dir = argv[1];
        (*env)->SetLongField(env, fetcher, nativePtrField, (jlong)(intptr_t)&store);

        jmethodID constructor = (*env)->GetMethodID(env, engineClass, "<init>", "(Lcom/garberio/red/templateengine/NodeFetcher;)V");
        check(env);
        jobject engine = (*env)->NewObject(env, engineClass, constructor, fetcher);
        check(env);
        jmethodID command = (*env)->GetMethodID(env, engineClass,
                                                strcmp(argv[2], "evaluate") == 0 ? "evaluate" : "getReferencedVariables",
                                                "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
        check(env);
        jstring templateName = (*env)->NewStringUTF(env, argv[3]);
        jstring initialData = argc == 5 ? (*env)->NewStringUTF(env, argv[4]) : NULL;
        result = (jstring)(*env)->CallObjectMethod(env, engine, command, templateName, initialData);
        check(env);
    }

    if (result == NULL) {
        puts("null");
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, result, NULL);
        puts(chars);
        (*env)->ReleaseStringUTFChars(env, result, chars);
    }
    (*jvm)->DestroyJavaVM(jvm);
    free(classpathOption);
    return 0;
}
