/*
 * jnizayan.c - stand-in for the app's native media library (libjnizayan), written for this
 * project. It carries plain RTP over UDP with G.711 mu-law (PT 0) / A-law (PT 8) coding for
 * com.selsafen.sip.media.RtpPlayer. The cipher key handed to prepare() is kept, but no cipher
 * is applied.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define FN(name) Java_com_selsafen_sip_media_RtpPlayer_##name
#define SLOTS 16
#define FRAME 160
#define NS_PER_SAMPLE 125000LL          /* 8000 Hz */
#define MAX_LAG_NS 200000000LL          /* restart the send clock when this far behind */

typedef struct {
	int used, fd, pt;
	struct sockaddr_in to;
	uint16_t seq;
	uint32_t ts, ssrc;
	int64_t start_ns, sent;              /* send clock: start time and samples sent since */
} Stream;

static Stream slots[SLOTS];
static pthread_mutex_t slot_lock = PTHREAD_MUTEX_INITIALIZER;
static jshort cipher_key[48];            /* kept only; no cipher is applied */

static int64_t now_ns(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (int64_t)t.tv_sec * 1000000000LL + t.tv_nsec;
}

static Stream *get(jint h) { return h >= 0 && h < SLOTS && slots[h].used ? &slots[h] : NULL; }

/* G.711 mu-law: clip, add bias 0x84, segment = top bit of (s >> 7), 4-bit mantissa, inverted. */
static unsigned char ulaw_enc(int s)
{
	int sign = 0, seg = 0, v;
	if (s < 0) { s = -s; sign = 0x80; }
	if (s > 32635) s = 32635;
	s += 0x84;
	for (v = s >> 8; v; v >>= 1) seg++;
	return (unsigned char)~(sign | seg << 4 | ((s >> (seg + 3)) & 15));
}

static int ulaw_dec(unsigned char u)
{
	int t;
	u = (unsigned char)~u;
	t = ((u & 15) << 3 | 0x84) << (u >> 4 & 7);
	return (u & 0x80) ? 0x84 - t : t - 0x84;
}

/* G.711 A-law on the 13-bit magnitude: segment ends at 32 << seg, even bits toggled (0x55). */
static unsigned char alaw_enc(int s)
{
	int mask = 0xD5, seg = 0;
	s >>= 3;
	if (s < 0) { mask = 0x55; s = -s - 1; }
	while (seg < 8 && s >= (32 << seg)) seg++;
	if (seg >= 8) return (unsigned char)(0x7F ^ mask);
	return (unsigned char)((seg << 4 | ((s >> (seg < 2 ? 1 : seg)) & 15)) ^ mask);
}

static int alaw_dec(unsigned char a)
{
	int seg = (a ^ 0x55) >> 4 & 7, t = (a ^ 0x55) << 4 & 0xF0;
	t = seg ? (t + 0x108) << (seg - 1) : t + 8;
	return (a & 0x80) ? t : -t;
}

JNIEXPORT jint JNICALL FN(prepare)(JNIEnv *env, jobject self, jobject act, jshortArray k)
{
	jsize n = k ? (*env)->GetArrayLength(env, k) : 0;
	if (n > 0) (*env)->GetShortArrayRegion(env, k, 0, n < 48 ? n : 48, cipher_key);
	return 0;
}

JNIEXPORT jint JNICALL FN(open)(JNIEnv *env, jobject self, jint format, jint local_port,
		jint port, jstring remote)
{
	struct addrinfo hints = { .ai_family = AF_INET, .ai_socktype = SOCK_DGRAM }, *ai = NULL;
	struct sockaddr_in me = { .sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_ANY) }, to;
	int pt = format & 0x7f, fd, h, rc, u;
	uint32_t rnd[2] = { 0, 0 };
	const char *host;
	if (!remote || (pt != 0 && pt != 8) || local_port < 0 || local_port > 65535
			|| port <= 0 || port > 65535)
		return -1;
	if (!(host = (*env)->GetStringUTFChars(env, remote, NULL)))
		return -1;
	rc = getaddrinfo(host, NULL, &hints, &ai);
	(*env)->ReleaseStringUTFChars(env, remote, host);
	if (rc || !ai)
		return -2;
	memcpy(&to, ai->ai_addr, sizeof to);
	freeaddrinfo(ai);
	to.sin_port = htons((uint16_t)port);
	me.sin_port = htons((uint16_t)local_port);
	if ((fd = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0)) < 0)
		return -3;
	if (bind(fd, (struct sockaddr *)&me, sizeof me) < 0) {
		close(fd);
		return -4;
	}
	if ((u = open("/dev/urandom", O_RDONLY | O_CLOEXEC)) >= 0) {
		if (read(u, rnd, sizeof rnd) != sizeof rnd) rnd[1] = 0;
		close(u);
	}
	rnd[0] ^= (uint32_t)now_ns() ^ (uint32_t)getpid() << 16;
	pthread_mutex_lock(&slot_lock);
	for (h = 0; h < SLOTS && slots[h].used; h++) ;
	if (h < SLOTS)
		slots[h] = (Stream){ .used = 1, .fd = fd, .pt = pt, .to = to, .ssrc = rnd[0],
			.seq = (uint16_t)rnd[1], .ts = rnd[1] ^ rnd[0] << 7 };
	pthread_mutex_unlock(&slot_lock);
	if (h >= SLOTS)
		close(fd);
	return h < SLOTS ? h : -5;
}

JNIEXPORT jint JNICALL FN(encode)(JNIEnv *env, jobject self, jint handle, jshortArray lin,
		jint offset, jbyteArray encoded, jint size, jint len, jint octet_aligned)
{
	Stream *s = get(handle);
	jshort pcm[FRAME];
	unsigned char pkt[12 + FRAME];
	int total = 0, n = 0, i;
	if (!s || !lin || offset < 0 || len < 0)
		return -1;
	if (len > (i = (*env)->GetArrayLength(env, lin) - offset))
		len = i;
	for (; len > 0; len -= n, offset += n) {
		int64_t now = now_ns(), due;
		n = len < FRAME ? len : FRAME;
		(*env)->GetShortArrayRegion(env, lin, offset, n, pcm);
		for (i = 0; i < n; i++)
			pkt[12 + i] = s->pt == 8 ? alaw_enc(pcm[i]) : ulaw_enc(pcm[i]);
		due = s->start_ns + s->sent * NS_PER_SAMPLE;
		if (now - due > MAX_LAG_NS) {            /* first packet, or the caller stalled */
			s->start_ns = due = now;
			s->sent = 0;
		}
		if (due > now) {
			struct timespec t = { due / 1000000000LL, due % 1000000000LL };
			while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &t, NULL) == EINTR) ;
		}
		pkt[0] = 0x80; pkt[1] = (unsigned char)s->pt;
		pkt[2] = (unsigned char)(s->seq >> 8); pkt[3] = (unsigned char)s->seq;
		for (i = 0; i < 4; i++) {
			pkt[4 + i] = (unsigned char)(s->ts >> (24 - 8 * i));
			pkt[8 + i] = (unsigned char)(s->ssrc >> (24 - 8 * i));
		}
		if (sendto(s->fd, pkt, 12 + n, 0, (struct sockaddr *)&s->to, sizeof s->to) < 0)
			return total ? total : -2;
		s->seq++; s->ts += n; s->sent += n;
		total += 12 + n;
	}
	if (encoded && n > 0) {
		jsize cap = (*env)->GetArrayLength(env, encoded);
		(*env)->SetByteArrayRegion(env, encoded, 0, n < cap ? n : cap, (jbyte *)pkt + 12);
	}
	return total;
}

JNIEXPORT jint JNICALL FN(decode)(JNIEnv *env, jobject self, jint handle, jbyteArray encoded,
		jshortArray lin, jint offset)
{
	Stream *s = get(handle);
	unsigned char pkt[2048];
	jshort pcm[2048];
	struct pollfd pfd;
	int n, hl, pt, i, room;
	if (!s || !lin || offset < 0)
		return -1;
	pfd.fd = s->fd; pfd.events = POLLIN; pfd.revents = 0;
	if (poll(&pfd, 1, 100) <= 0 || (n = (int)recv(s->fd, pkt, sizeof pkt, 0)) < 12)
		return 0;
	if (encoded) {
		jsize cap = (*env)->GetArrayLength(env, encoded);
		(*env)->SetByteArrayRegion(env, encoded, 0, n < cap ? n : cap, (jbyte *)pkt);
	}
	if ((pkt[0] >> 6) != 2)
		return 0;
	hl = 12 + 4 * (pkt[0] & 15);
	if (pkt[0] & 0x10) {                          /* header extension */
		if (hl + 4 > n) return 0;
		hl += 4 + 4 * (pkt[hl + 2] << 8 | pkt[hl + 3]);
	}
	if (pkt[0] & 0x20) {                          /* padding */
		if (pkt[n - 1] == 0 || pkt[n - 1] > n - hl) return 0;
		n -= pkt[n - 1];
	}
	pt = pkt[1] & 0x7f;
	if (pt != 0 && pt != 8)
		pt = s->pt;
	room = (*env)->GetArrayLength(env, lin) - offset;
	if ((n -= hl) > room) n = room;
	if (n <= 0)                                  /* no payload, bad header or no room */
		return 0;
	for (i = 0; i < n; i++)
		pcm[i] = (jshort)(pt == 8 ? alaw_dec(pkt[hl + i]) : ulaw_dec(pkt[hl + i]));
	(*env)->SetShortArrayRegion(env, lin, offset, n, pcm);
	return n;
}

JNIEXPORT jint JNICALL FN(close)(JNIEnv *env, jobject self, jint handle)
{
	int fd = -1;
	pthread_mutex_lock(&slot_lock);
	if (get(handle)) { fd = slots[handle].fd; slots[handle].used = 0; }
	pthread_mutex_unlock(&slot_lock);
	return fd < 0 ? -1 : close(fd);
}
