/*
 * Stand-in for goblinNative, the native NAT punch-through library that GoblinNptNative loads over
 * JNI. It is not that library: it speaks a small line protocol over TCP (IPv4) with the stand-in
 * NPT server (stubs/NptServer.java) and reports the rendezvous through the same events.
 * secureConnection is ignored.
 *
 * Peer -> server: REGISTER id | CONNECT targetId key | ACCEPT callerId | REJECT callerId KEY|FULL
 * Server -> peer: REGISTERED | NOT_CONNECTED targetId | REQUEST callerId callerAddress key
 *                 | ACCEPTED targetId targetAddress | REJECTED targetId KEY|FULL | LEFT peerId
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

/* ordinals of Goblin.EventID */
enum {
    EVENT_CREATED = 1, EVENT_NPTS_CONNECTION_FAILED = 2, EVENT_CONNECTED_TO_NPTS = 3,
    EVENT_NPT_FAILED = 6, EVENT_TARGET_NOT_CONNECTED = 8, EVENT_NO_FREE_INCOMING_CONNECTIONS = 13,
    EVENT_NPT_COMPLETED = 18
};

#define ID_LEN 64
#define MAX_ACCEPTED 64

typedef struct {
    jobject self;             /* global reference to the GoblinNptNative */
    pthread_t thread;
    pthread_mutex_t lock;     /* guards fd, writes to it, max, count and accepted */
    int fd;
    volatile int stopping, selfDelete;
    int max, count;
    char accepted[MAX_ACCEPTED][ID_LEN];
    char peerId[ID_LEN], peerKey[ID_LEN], localAddress[64], host[256];
    int port;
} Peer;

static JavaVM *vm;
static jclass nativeClass, loggerClass;
static jmethodID onNativeEvent, nativeLog, loggerLog, referenceGet, longValue;
static jfieldID goblinPtr;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    JNIEnv *env;
    vm = javaVm;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    nativeClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/synedor/goblin/GoblinNptNative"));
    loggerClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/synedor/goblin/NativeLogger"));
    jclass reference = (*env)->FindClass(env, "java/util/concurrent/atomic/AtomicReference");
    onNativeEvent = (*env)->GetMethodID(env, nativeClass, "onNativeEvent", "(ILjava/lang/String;)V");
    nativeLog = (*env)->GetStaticMethodID(env, nativeClass, "log", "(ILjava/lang/String;)V");
    loggerLog = (*env)->GetStaticMethodID(env, loggerClass, "log", "(ILjava/lang/String;)V");
    goblinPtr = (*env)->GetFieldID(env, nativeClass, "goblinPtr", "Ljava/util/concurrent/atomic/AtomicReference;");
    referenceGet = (*env)->GetMethodID(env, reference, "get", "()Ljava/lang/Object;");
    longValue = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Long"), "longValue", "()J");
    return (*env)->ExceptionCheck(env) ? JNI_ERR : JNI_VERSION_1_8;
}

/* progress through NativeLogger.log as info, failures as errors (type 1); protocol lines through GoblinNptNative.log */
static void report(JNIEnv *env, int type, const char *format, ...) {
    char text[600];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    jstring s = (*env)->NewStringUTF(env, text);
    if (type == 3) (*env)->CallStaticVoidMethod(env, nativeClass, nativeLog, type, s);
    else (*env)->CallStaticVoidMethod(env, loggerClass, loggerLog, type, s);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, s);
}

static void emit(JNIEnv *env, Peer *p, int event, const char *data) {
    if (p->stopping) return;
    jstring s = (*env)->NewStringUTF(env, data);
    (*env)->CallVoidMethod(env, p->self, onNativeEvent, event, s);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, s);
}

static void emitCompleted(JNIEnv *env, Peer *p, const char *remotePeerId, const char *remoteAddress) {
    char json[512];
    snprintf(json, sizeof json, "{\"localPeerId\":\"%s\",\"localAddress\":\"%s\",\"remotePeerId\":\"%s\",\"remoteAddress\":\"%s\"}",
             p->peerId, p->localAddress, remotePeerId, remoteAddress);
    emit(env, p, EVENT_NPT_COMPLETED, json);
}

static int sendLine(JNIEnv *env, Peer *p, const char *format, ...) {
    char line[512];
    va_list args;
    va_start(args, format);
    int n = vsnprintf(line, sizeof line - 1, format, args);
    va_end(args);
    if (n > (int)sizeof line - 2) n = sizeof line - 2;
    report(env, 3, "[%s] -> %.500s", p->peerId, line);
    line[n++] = '\n';
    pthread_mutex_lock(&p->lock);
    int sent = p->fd < 0 ? -1 : (int)send(p->fd, line, n, MSG_NOSIGNAL);
    pthread_mutex_unlock(&p->lock);
    if (sent != n) report(env, 1, "[%s] could not send to the NPT server", p->peerId);
    return sent == n ? 0 : -1;
}

static void randomHex(char *out, int bytes) {
    unsigned char raw[32];
    FILE *f = fopen("/dev/urandom", "rb");
    if (!f || fread(raw, 1, bytes, f) != (size_t)bytes) abort();
    fclose(f);
    for (int i = 0; i < bytes; i++) sprintf(out + 2 * i, "%02x", raw[i]);
}

static int connectToServer(Peer *p) {
    struct addrinfo hints = {.ai_family = AF_INET, .ai_socktype = SOCK_STREAM}, *list, *a;
    char port[16];
    snprintf(port, sizeof port, "%d", p->port);
    if (getaddrinfo(p->host, port, &hints, &list) != 0) return -1;
    int fd = -1;
    for (a = list; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(list);
    if (fd >= 0) {
        struct sockaddr_in local;
        socklen_t size = sizeof local;
        char ip[INET_ADDRSTRLEN] = "";
        getsockname(fd, (struct sockaddr *)&local, &size);
        inet_ntop(AF_INET, &local.sin_addr, ip, sizeof ip);
        snprintf(p->localAddress, sizeof p->localAddress, "%s:%d", ip, ntohs(local.sin_port));
    }
    return fd;
}

/* events wait until start() has stored the handle that create() returned */
static int handleStored(JNIEnv *env, Peer *p) {
    jobject reference = (*env)->GetObjectField(env, p->self, goblinPtr);
    jobject value = reference ? (*env)->CallObjectMethod(env, reference, referenceGet) : NULL;
    int stored = value && (*env)->CallLongMethod(env, value, longValue) == (jlong)(intptr_t)p;
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, reference);
    return stored;
}

static void onRequest(JNIEnv *env, Peer *p, const char *callerId, const char *callerAddress, const char *key) {
    const char *reason = NULL;
    pthread_mutex_lock(&p->lock);
    if (strcmp(key, p->peerKey) != 0) {
        reason = "KEY";
    } else if (p->count >= p->max) {
        reason = "FULL";
    } else {
        for (int i = 0; i < MAX_ACCEPTED; i++) {
            if (!p->accepted[i][0]) {
                snprintf(p->accepted[i], ID_LEN, "%s", callerId);
                break;
            }
        }
        p->count++;
    }
    int count = p->count, max = p->max;
    pthread_mutex_unlock(&p->lock);
    report(env, 0, "[%s] %s %s (%d of %d incoming connections)", p->peerId, reason ? reason : "ACCEPT", callerId, count, max);
    if (reason) {
        sendLine(env, p, "REJECT %s %s", callerId, reason);
    } else if (sendLine(env, p, "ACCEPT %s", callerId) == 0) {
        emitCompleted(env, p, callerId, callerAddress);
    }
}

static void onLeft(JNIEnv *env, Peer *p, const char *peerId) {
    pthread_mutex_lock(&p->lock);
    for (int i = 0; i < MAX_ACCEPTED; i++) {
        if (p->accepted[i][0] && strcmp(p->accepted[i], peerId) == 0) {
            p->accepted[i][0] = 0;
            p->count--;
            break;
        }
    }
    pthread_mutex_unlock(&p->lock);
}

static void onLine(JNIEnv *env, Peer *p, const char *line) {
    char word[32] = "", a[ID_LEN] = "", b[ID_LEN] = "", c[ID_LEN] = "";
    report(env, 3, "[%s] <- %.500s", p->peerId, line);
    sscanf(line, "%31s %63s %63s %63s", word, a, b, c);
    if (strcmp(word, "REGISTERED") == 0) {
        report(env, 0, "[%s] registered with the NPT server", p->peerId);
        emit(env, p, EVENT_CONNECTED_TO_NPTS, "");
    } else if (strcmp(word, "NOT_CONNECTED") == 0) {
        report(env, 1, "[%s] peer %s is not connected to the NPT server", p->peerId, a);
        emit(env, p, EVENT_TARGET_NOT_CONNECTED, a);
    } else if (strcmp(word, "REQUEST") == 0) {
        onRequest(env, p, a, b, c);
    } else if (strcmp(word, "ACCEPTED") == 0) {
        emitCompleted(env, p, a, b);
    } else if (strcmp(word, "REJECTED") == 0) {
        int full = strcmp(b, "FULL") == 0;
        report(env, 1, "[%s] peer %s refused: %s", p->peerId, a, full ? "no free incoming connection" : "wrong key");
        emit(env, p, full ? EVENT_NO_FREE_INCOMING_CONNECTIONS : EVENT_NPT_FAILED, a);
    } else if (strcmp(word, "LEFT") == 0) {
        onLeft(env, p, a);
    }
}

static void freePeer(JNIEnv *env, Peer *p) {
    if (p->fd >= 0) close(p->fd);
    (*env)->DeleteGlobalRef(env, p->self);
    pthread_mutex_destroy(&p->lock);
    free(p);
}

static void *run(void *arg) {
    Peer *p = arg;
    JNIEnv *env;
    JavaVMAttachArgs attach = {JNI_VERSION_1_8, "goblinNative", NULL};
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, &attach);

    int fd = connectToServer(p);
    pthread_mutex_lock(&p->lock);
    p->fd = fd;
    if (p->stopping && fd >= 0) shutdown(fd, SHUT_WR);
    pthread_mutex_unlock(&p->lock);

    while (!p->stopping && !handleStored(env, p)) usleep(2000);
    char json[256];
    snprintf(json, sizeof json, "{\"peerId\":\"%s\",\"peerKey\":\"%s\",\"localAddress\":\"%s\"}", p->peerId, p->peerKey, p->localAddress);
    emit(env, p, EVENT_CREATED, json);

    if (fd < 0) {
        if (!p->stopping) report(env, 1, "[%s] cannot reach the NPT server at %s:%d", p->peerId, p->host, p->port);
        emit(env, p, EVENT_NPTS_CONNECTION_FAILED, "");
    } else if (p->stopping || sendLine(env, p, "REGISTER %s", p->peerId) == 0) {
        /* read until the server closes; after delete() the server forgets this peer first */
        char buffer[4096];
        size_t length = 0;
        ssize_t n;
        while ((n = recv(fd, buffer + length, sizeof buffer - 1 - length, 0)) > 0) {
            length += n;
            char *end;
            while ((end = memchr(buffer, '\n', length)) != NULL) {
                *end = 0;
                onLine(env, p, buffer);
                length -= end + 1 - buffer;
                memmove(buffer, end + 1, length);
            }
            if (length == sizeof buffer - 1) length = 0;
        }
        if (!p->stopping) report(env, 1, "[%s] lost the connection to the NPT server", p->peerId);
    }

    if (p->selfDelete) {
        freePeer(env, p);
        pthread_detach(pthread_self());
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_synedor_goblin_GoblinNptNative_create(JNIEnv *env, jobject self, jboolean secureConnection,
                                                                      jstring host, jint port) {
    Peer *p = calloc(1, sizeof *p);
    const char *hostChars = (*env)->GetStringUTFChars(env, host, NULL);
    snprintf(p->host, sizeof p->host, "%s", hostChars);
    (*env)->ReleaseStringUTFChars(env, host, hostChars);
    p->port = port;
    p->fd = -1;
    randomHex(p->peerId, 8);
    randomHex(p->peerKey, 4);
    p->self = (*env)->NewGlobalRef(env, self);
    pthread_mutex_init(&p->lock, NULL);
    report(env, 0, "[%s] created, NPT server %s:%d", p->peerId, p->host, p->port);
    pthread_create(&p->thread, NULL, run, p);
    return (jlong)(intptr_t)p;
}

JNIEXPORT void JNICALL Java_com_synedor_goblin_GoblinNptNative_delete(JNIEnv *env, jobject self, jlong handle) {
    Peer *p = (Peer *)(intptr_t)handle;
    if (!p) return;
    pthread_mutex_lock(&p->lock);
    p->stopping = 1;
    if (p->fd >= 0) shutdown(p->fd, SHUT_WR);
    pthread_mutex_unlock(&p->lock);
    report(env, 0, "[%s] deleted", p->peerId);
    if (pthread_equal(pthread_self(), p->thread)) {
        p->selfDelete = 1; /* called from a callback: the thread frees itself when it ends */
        return;
    }
    pthread_join(p->thread, NULL);
    freePeer(env, p);
}

JNIEXPORT void JNICALL Java_com_synedor_goblin_GoblinNptNative_listen(JNIEnv *env, jobject self, jlong handle, jint maximum) {
    Peer *p = (Peer *)(intptr_t)handle;
    pthread_mutex_lock(&p->lock);
    p->max = maximum < 0 ? 0 : maximum > MAX_ACCEPTED ? MAX_ACCEPTED : maximum;
    pthread_mutex_unlock(&p->lock);
    report(env, 0, "[%s] accepts at most %d incoming connections", p->peerId, p->max);
}

JNIEXPORT void JNICALL Java_com_synedor_goblin_GoblinNptNative_connect(JNIEnv *env, jobject self, jlong handle, jstring peerId,
                                                                       jstring peerKey) {
    Peer *p = (Peer *)(intptr_t)handle;
    const char *id = (*env)->GetStringUTFChars(env, peerId, NULL);
    const char *key = (*env)->GetStringUTFChars(env, peerKey, NULL);
    report(env, 0, "[%s] asks the NPT server to reach %s", p->peerId, id);
    sendLine(env, p, "CONNECT %s %s", id, key);
    (*env)->ReleaseStringUTFChars(env, peerId, id);
    (*env)->ReleaseStringUTFChars(env, peerKey, key);
}
