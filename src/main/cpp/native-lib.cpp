// JNI glue behind MainActivity.startNodeWithArguments: hands the String[] to node::Start as argv.
#include <jni.h>
#include <string>
#include <vector>
#include "node.h"

extern "C" JNIEXPORT jint JNICALL
Java_com_aldefen_classroom_MainActivity_startNodeWithArguments(
        JNIEnv *env, jobject /* this */, jobjectArray arguments) {
    jsize argc = env->GetArrayLength(arguments);
    // node expects the argument strings side by side in one block of memory.
    std::string block;
    std::vector<size_t> offsets;
    for (jsize i = 0; i < argc; i++) {
        auto arg = (jstring) env->GetObjectArrayElement(arguments, i);
        const char *chars = env->GetStringUTFChars(arg, nullptr);
        offsets.push_back(block.size());
        block.append(chars);
        block.push_back('\0');
        env->ReleaseStringUTFChars(arg, chars);
        env->DeleteLocalRef(arg);
    }
    std::vector<char *> argv;
    for (size_t offset : offsets) argv.push_back(&block[offset]);
    argv.push_back(nullptr);
    return node::Start(argc, argv.data());
}
