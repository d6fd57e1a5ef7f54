/*
 * Stand-in for the native pseudo-TCP library "pseudotcp_jni" behind
 * tw.com.fensavia.streaminglib.PseudoTCPWrapper: a byte stream carried over one UDP socket.
 * One session per process (the natives are static).
 *
 * Datagram: 4-byte big-endian conversation, 1 byte kind, 4-byte big-endian number, payload.
 *   SYN     number = session nonce, answered by SYNACK with the same number
 *   DATA    number = packet sequence (from 0), payload 1..1200 bytes
 *   ACK     number = next sequence expected (cumulative)
 *   FIN     number = sender's next sequence; the session is over
 * Sender: a window of 64 packets, all resent when the oldest is unacknowledged for 200 ms.
 * Receiver: takes only the next packet in order and acknowledges every DATA.
 * Timeouts are in seconds. connect and init return 0, send the size, recv the bytes read or 0 on
 * timeout; every failure is -1 with getErrno telling why.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define KIND_SYN 0
#define KIND_SYNACK 1
#define KIND_DATA 2
#define KIND_FIN 3
#define KIND_ACK 4

#define HEADER 9
#define MAX_PAYLOAD 1200
#define WINDOW 64
#define RETRANSMIT_MS 200
#define SYN_INTERVAL_MS 200
#define CLOSE_DRAIN_MS 1000
#define RECV_QUEUE (1024 * 1024)

struct packet {
    int len;
    unsigned char buf[HEADER + MAX_PAYLOAD];
};

static pthread_once_t once = PTHREAD_ONCE_INIT;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed;

static int sock = -1;
static int active;          /* init done and close not yet called */
static int stop_reader;
static pthread_t reader;
static int last_errno;

static uint32_t conv;
static struct sockaddr_in peer;
static int have_peer;
static uint32_t syn_nonce;
static int connected;
static int peer_closed;

static struct packet window[WINDOW];
static uint32_t snd_una, snd_nxt;
static long long last_send_ms;

static unsigned char queue[RECV_QUEUE];
static size_t queue_head, queue_len;
static uint32_t rcv_nxt;

static void init_once(void)
{
    pthread_condattr_t attr;
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_cond_init(&changed, &attr);
    pthread_condattr_destroy(&attr);
}

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Waits on 'changed' until the deadline (ms, monotonic); returns 0 once it has passed. */
static int wait_until(long long deadline)
{
    struct timespec ts;
    if (now_ms() >= deadline)
        return 0;
    ts.tv_sec = deadline / 1000;
    ts.tv_nsec = (deadline % 1000) * 1000000;
    pthread_cond_timedwait(&changed, &lock, &ts);
    return 1;
}

static void put32(unsigned char *p, uint32_t v)
{
    p[0] = v >> 24;
    p[1] = v >> 16;
    p[2] = v >> 8;
    p[3] = v;
}

static uint32_t get32(const unsigned char *p)
{
    return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

static void header(unsigned char *p, int kind, uint32_t number)
{
    put32(p, conv);
    p[4] = kind;
    put32(p + 5, number);
}

/* Called with the lock held. */
static void send_raw(const unsigned char *buf, int len)
{
    sendto(sock, buf, len, 0, (const struct sockaddr *) &peer, sizeof(peer));
}

static void send_control(int kind, uint32_t number)
{
    unsigned char buf[HEADER];
    header(buf, kind, number);
    send_raw(buf, HEADER);
}

static void handle_datagram(const unsigned char *buf, int len, const struct sockaddr_in *from)
{
    uint32_t number;
    int kind;

    if (len < HEADER || get32(buf) != conv || !have_peer)
        return;
    if (from->sin_addr.s_addr != peer.sin_addr.s_addr || from->sin_port != peer.sin_port)
        return;
    kind = buf[4];
    number = get32(buf + 5);
    switch (kind) {
    case KIND_SYNACK:
        if (number == syn_nonce && !connected) {
            connected = 1;
            pthread_cond_broadcast(&changed);
        }
        break;
    case KIND_ACK:
        if (number - snd_una > 0 && number - snd_una <= snd_nxt - snd_una) {
            snd_una = number;
            last_send_ms = now_ms();
            pthread_cond_broadcast(&changed);
        }
        break;
    case KIND_DATA:
        if (number == rcv_nxt && len > HEADER && queue_len + (len - HEADER) <= RECV_QUEUE) {
            size_t n = len - HEADER;
            size_t tail = (queue_head + queue_len) % RECV_QUEUE;
            size_t first = n < RECV_QUEUE - tail ? n : RECV_QUEUE - tail;
            memcpy(queue + tail, buf + HEADER, first);
            memcpy(queue, buf + HEADER + first, n - first);
            queue_len += n;
            rcv_nxt++;
            pthread_cond_broadcast(&changed);
        }
        send_control(KIND_ACK, rcv_nxt);
        break;
    case KIND_FIN:
        peer_closed = 1;
        pthread_cond_broadcast(&changed);
        break;
    }
}

/* Reads the socket and resends the window when it is overdue. */
static void *reader_main(void *unused)
{
    unsigned char buf[HEADER + MAX_PAYLOAD + 64];
    struct sockaddr_in from;
    socklen_t from_len;
    struct pollfd pfd;
    int n;

    (void) unused;
    pfd.fd = sock;
    pfd.events = POLLIN;
    for (;;) {
        pthread_mutex_lock(&lock);
        if (stop_reader) {
            pthread_mutex_unlock(&lock);
            break;
        }
        if (snd_una != snd_nxt && now_ms() - last_send_ms >= RETRANSMIT_MS) {
            uint32_t seq;
            for (seq = snd_una; seq != snd_nxt; seq++)
                send_raw(window[seq % WINDOW].buf, window[seq % WINDOW].len);
            last_send_ms = now_ms();
        }
        pthread_mutex_unlock(&lock);

        if (poll(&pfd, 1, 50) <= 0)
            continue;
        from_len = sizeof(from);
        n = recvfrom(sock, buf, sizeof(buf), 0, (struct sockaddr *) &from, &from_len);
        if (n < 0)
            continue;
        pthread_mutex_lock(&lock);
        handle_datagram(buf, n, &from);
        pthread_mutex_unlock(&lock);
    }
    return NULL;
}

/* Called with the lock held: the error of a call on a session that cannot go on. */
static int session_error(void)
{
    if (!active)
        last_errno = ENOTCONN;
    else if (peer_closed)
        last_errno = ECONNRESET;
    else
        last_errno = ENOTCONN;
    return -1;
}

JNIEXPORT jint JNICALL
Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_close(JNIEnv *env, jclass cls);

JNIEXPORT jint JNICALL
Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_init(JNIEnv *env, jclass cls, jint conversation, jint port)
{
    struct sockaddr_in local;
    int size = 4 * 1024 * 1024;
    int fd;

    pthread_once(&once, init_once);
    pthread_mutex_lock(&lock);
    if (active) {
        pthread_mutex_unlock(&lock);
        Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_close(env, cls);
        pthread_mutex_lock(&lock);
    }
    fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0) {
        last_errno = errno;
        pthread_mutex_unlock(&lock);
        return -1;
    }
    setsockopt(fd, SOL_SOCKET, SO_RCVBUF, &size, sizeof(size));
    memset(&local, 0, sizeof(local));
    local.sin_family = AF_INET;
    local.sin_addr.s_addr = htonl(INADDR_ANY);
    local.sin_port = htons((uint16_t) port);
    if (bind(fd, (struct sockaddr *) &local, sizeof(local)) < 0) {
        last_errno = errno;
        close(fd);
        pthread_mutex_unlock(&lock);
        return -1;
    }
    sock = fd;
    conv = (uint32_t) conversation;
    have_peer = 0;
    connected = 0;
    peer_closed = 0;
    snd_una = snd_nxt = 0;
    rcv_nxt = 0;
    queue_head = queue_len = 0;
    stop_reader = 0;
    if (pthread_create(&reader, NULL, reader_main, NULL) != 0) {
        last_errno = EAGAIN;
        close(fd);
        sock = -1;
        pthread_mutex_unlock(&lock);
        return -1;
    }
    active = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL
Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_connect(JNIEnv *env, jclass cls, jstring ip, jint port, jint timeout)
{
    struct sockaddr_in address;
    const char *text;
    long long deadline;
    int ok;

    (void) cls;
    memset(&address, 0, sizeof(address));
    address.sin_family = AF_INET;
    address.sin_port = htons((uint16_t) port);
    text = (*env)->GetStringUTFChars(env, ip, NULL);
    if (text == NULL)
        return -1;
    ok = inet_pton(AF_INET, text, &address.sin_addr);
    (*env)->ReleaseStringUTFChars(env, ip, text);

    pthread_mutex_lock(&lock);
    if (ok != 1) {
        last_errno = EINVAL;
        pthread_mutex_unlock(&lock);
        return -1;
    }
    if (!active) {
        pthread_mutex_unlock(&lock);
        return session_error();
    }
    peer = address;
    have_peer = 1;
    connected = 0;
    syn_nonce = (uint32_t) now_ms() ^ ((uint32_t) getpid() << 16);
    deadline = now_ms() + (long long) timeout * 1000;
    while (active && !connected) {
        long long next = now_ms() + SYN_INTERVAL_MS;
        send_control(KIND_SYN, syn_nonce);
        if (next > deadline)
            next = deadline;
        while (active && !connected && wait_until(next))
            ;
        if (now_ms() >= deadline)
            break;
    }
    if (!connected) {
        last_errno = active ? ETIMEDOUT : ENOTCONN;
        pthread_mutex_unlock(&lock);
        return -1;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL
Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_send(JNIEnv *env, jclass cls, jbyteArray data, jint size, jint timeout)
{
    long long deadline = now_ms() + (long long) timeout * 1000;
    int offset = 0;

    (void) cls;
    pthread_mutex_lock(&lock);
    while (offset < size) {
        struct packet *p;
        int n;

        while (active && connected && !peer_closed && snd_nxt - snd_una >= WINDOW) {
            if (!wait_until(deadline)) {
                last_errno = ETIMEDOUT;
                pthread_mutex_unlock(&lock);
                return -1;
            }
        }
        if (!active || !connected || peer_closed) {
            int result = session_error();
            pthread_mutex_unlock(&lock);
            return result;
        }
        n = size - offset < MAX_PAYLOAD ? size - offset : MAX_PAYLOAD;
        p = &window[snd_nxt % WINDOW];
        header(p->buf, KIND_DATA, snd_nxt);
        (*env)->GetByteArrayRegion(env, data, offset, n, (jbyte *) (p->buf + HEADER));
        if ((*env)->ExceptionCheck(env)) {
            last_errno = EINVAL;
            pthread_mutex_unlock(&lock);
            return -1;
        }
        p->len = HEADER + n;
        if (snd_una == snd_nxt)
            last_send_ms = now_ms();
        send_raw(p->buf, p->len);
        snd_nxt++;
        offset += n;
    }
    pthread_mutex_unlock(&lock);
    return size;
}

JNIEXPORT jint JNICALL
Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_recv(JNIEnv *env, jclass cls, jbyteArray out, jint size, jint timeout)
{
    long long deadline = now_ms() + (long long) timeout * 1000;
    size_t n, first;

    (void) cls;
    pthread_mutex_lock(&lock);
    while (active && !peer_closed && queue_len == 0) {
        if (!wait_until(deadline)) {
            pthread_mutex_unlock(&lock);
            return 0;
        }
    }
    if (!active || queue_len == 0) {
        int result = session_error();
        pthread_mutex_unlock(&lock);
        return result;
    }
    n = queue_len < (size_t) size ? queue_len : (size_t) size;
    first = n < RECV_QUEUE - queue_head ? n : RECV_QUEUE - queue_head;
    (*env)->SetByteArrayRegion(env, out, 0, first, (const jbyte *) (queue + queue_head));
    (*env)->SetByteArrayRegion(env, out, first, n - first, (const jbyte *) queue);
    if ((*env)->ExceptionCheck(env)) {
        last_errno = EINVAL;
        pthread_mutex_unlock(&lock);
        return -1;
    }
    queue_head = (queue_head + n) % RECV_QUEUE;
    queue_len -= n;
    pthread_mutex_unlock(&lock);
    return n;
}

/* Lets what is sent be acknowledged (up to a second), says FIN and lets the socket go. */
JNIEXPORT jint JNICALL
Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_close(JNIEnv *env, jclass cls)
{
    long long deadline = now_ms() + CLOSE_DRAIN_MS;
    int fd;

    (void) env;
    (void) cls;
    pthread_once(&once, init_once);
    pthread_mutex_lock(&lock);
    if (!active) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    active = 0;
    pthread_cond_broadcast(&changed);
    while (connected && !peer_closed && snd_una != snd_nxt && wait_until(deadline))
        ;
    if (connected) {
        send_control(KIND_FIN, snd_nxt);
        send_control(KIND_FIN, snd_nxt);
    }
    stop_reader = 1;
    pthread_mutex_unlock(&lock);
    pthread_join(reader, NULL);
    pthread_mutex_lock(&lock);
    fd = sock;
    sock = -1;
    connected = 0;
    have_peer = 0;
    pthread_mutex_unlock(&lock);
    close(fd);
    return 0;
}

JNIEXPORT jint JNICALL
Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_getErrno(JNIEnv *env, jclass cls)
{
    int result;

    (void) env;
    (void) cls;
    pthread_mutex_lock(&lock);
    result = last_errno;
    pthread_mutex_unlock(&lock);
    return result;
}
