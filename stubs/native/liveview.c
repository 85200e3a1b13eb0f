/*
 * Stand-in for the recorder's native client library, live-view side (liveviewer/LiveView,
 * liveviewer/MySurfaceView, net/TcpCommunication, util/StreamAudio, util/Recorder). The
 * connection is a real TCP connect to the recorder's ip:port on its own thread; its outcome is
 * the network status LiveView shows. Split selection, stream requests, PTZ and playback commands
 * are kept here. While connected the stand-in recorder's clock is this machine's local time, each camera's
 * picture is a solid frame in the camera's own colour, and the talk-back audio sent to it comes
 * back as its sound (the audio queue StreamAudio reads).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define LV(name) Java_com_obdedex_iurive_sg_liveviewer_LiveView_##name

/* network status read by LiveView; the stand-in recorder keeps no accounts, so id and password are
 * not checked and login failure (101) or too many users (102) never happen */
enum { NS_CONNECTED = 0, NS_CONNECTING = 1, NS_REFUSED = 100, NS_TIMEOUT = 103, NS_CLOSED = 104,
	NS_NET_ERROR = 105, NS_IDLE = -1 };
enum { STREAM_QUAD = 0, STREAM_SELECT = 1 };

#define MAX_CH 16
/* below 200 (and not 100): the web setup page is index.html */
#define DEVICE_TYPE 150
#define DVR_MODEL "STANDIN-DVR"
#define AUDIO_QUEUE 65536

static pthread_mutex_t lv_lock = PTHREAD_MUTEX_INITIALIZER;
static int net_status = NS_IDLE;
static int conn_gen = 0;
static int conn_fd = -1;
static int ch_map[MAX_CH];
static int ch_mask = 0;
static int play_mode = 1;
static int select_split = 0;
static int stream_mode = STREAM_QUAD;
static int ten_min_checker = 0;
static int ptz_last[3] = { -1, -1, -1 };
static int pb_last = -1;

static unsigned char audio_q[AUDIO_QUEUE];
static int aq_head = 0, aq_len = 0, aq_on = 0;

static const jint palette[MAX_CH] = {
	(jint)0xFFE53935, (jint)0xFF43A047, (jint)0xFF1E88E5, (jint)0xFFFDD835,
	(jint)0xFF00ACC1, (jint)0xFF8E24AA, (jint)0xFFFB8C00, (jint)0xFF6D4C41,
	(jint)0xFFD81B60, (jint)0xFF7CB342, (jint)0xFF3949AB, (jint)0xFFC0CA33,
	(jint)0xFF00897B, (jint)0xFF5E35B1, (jint)0xFFF4511E, (jint)0xFF546E7A };

struct conn_job {
	char ip[256];
	char port[16];
	int timeout_ms;
	int gen;
};

static int connected_locked(void)
{
	return net_status == NS_CONNECTED && conn_fd >= 0;
}

static int error_status(int err)
{
	if (err == ECONNREFUSED)
		return NS_REFUSED;
	if (err == ETIMEDOUT)
		return NS_TIMEOUT;
	return NS_NET_ERROR;
}

/* Connects to job's address within its timeout; returns a network status, *out the socket. */
static int open_socket(struct conn_job *job, int *out)
{
	struct addrinfo hints, *ai;
	struct pollfd pfd;
	socklen_t len = sizeof(int);
	int fd, err = 0, rc;

	memset(&hints, 0, sizeof(hints));
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(job->ip, job->port, &hints, &ai) != 0)
		return NS_NET_ERROR;
	fd = socket(ai->ai_family, SOCK_STREAM, 0);
	if (fd < 0) {
		freeaddrinfo(ai);
		return NS_NET_ERROR;
	}
	fcntl(fd, F_SETFL, O_NONBLOCK);
	rc = connect(fd, ai->ai_addr, ai->ai_addrlen);
	freeaddrinfo(ai);
	if (rc < 0 && errno != EINPROGRESS) {
		err = errno;
	} else if (rc < 0) {
		pfd.fd = fd;
		pfd.events = POLLOUT;
		rc = poll(&pfd, 1, job->timeout_ms);
		if (rc == 0)
			err = ETIMEDOUT;
		else if (rc < 0 || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) < 0)
			err = errno;
	}
	if (err != 0) {
		close(fd);
		return error_status(err);
	}
	fcntl(fd, F_SETFL, 0);
	*out = fd;
	return NS_CONNECTED;
}

/* The connection's thread: connects, then holds the stream until either side closes it. */
static void *conn_worker(void *arg)
{
	struct conn_job *job = arg;
	char buf[1024];
	int fd = -1, status, current;
	ssize_t n;

	status = open_socket(job, &fd);
	pthread_mutex_lock(&lv_lock);
	current = job->gen == conn_gen;
	if (current) {
		net_status = status;
		conn_fd = status == NS_CONNECTED ? fd : -1;
	}
	pthread_mutex_unlock(&lv_lock);

	if (current && status == NS_CONNECTED) {
		while ((n = recv(fd, buf, sizeof(buf), 0)) > 0)
			;
		pthread_mutex_lock(&lv_lock);
		if (job->gen == conn_gen) {
			net_status = n == 0 ? NS_CLOSED : NS_NET_ERROR;
			conn_fd = -1;
		}
		pthread_mutex_unlock(&lv_lock);
	}
	if (fd >= 0)
		close(fd);
	free(job);
	return NULL;
}

static jint define_int(JNIEnv *env, const char *name, jint def)
{
	jclass cls = (*env)->FindClass(env, "com/obdedex/iurive/sg/util/Define");
	jfieldID fid;

	if (cls == NULL) {
		(*env)->ExceptionClear(env);
		return def;
	}
	fid = (*env)->GetStaticFieldID(env, cls, name, "I");
	if (fid == NULL) {
		(*env)->ExceptionClear(env);
		return def;
	}
	return (*env)->GetStaticIntField(env, cls, fid);
}

/* ---- net/TcpCommunication ---- */

JNIEXPORT jint JNICALL Java_com_obdedex_iurive_sg_net_TcpCommunication_connect(JNIEnv *env, jobject obj,
	jstring ip, jint port, jstring id, jstring pass, jintArray channels, jint mask, jint mode)
{
	struct conn_job *job = calloc(1, sizeof(*job));
	pthread_t tid;
	jint ch[MAX_CH];
	const char *s;

	(*env)->GetIntArrayRegion(env, channels, 0, MAX_CH, ch);
	job->timeout_ms = define_int(env, "CONNECT_TIMEOUT", 3000);
	snprintf(job->port, sizeof(job->port), "%d", (int)port);
	if (ip != NULL) {
		s = (*env)->GetStringUTFChars(env, ip, NULL);
		snprintf(job->ip, sizeof(job->ip), "%s", s);
		(*env)->ReleaseStringUTFChars(env, ip, s);
	}

	pthread_mutex_lock(&lv_lock);
	if (conn_fd >= 0)
		shutdown(conn_fd, SHUT_RDWR);
	conn_fd = -1;
	job->gen = ++conn_gen;
	memcpy(ch_map, ch, sizeof(ch_map));
	ch_mask = mask;
	play_mode = mode;
	net_status = NS_CONNECTING;
	pthread_mutex_unlock(&lv_lock);

	if (pthread_create(&tid, NULL, conn_worker, job) != 0) {
		free(job);
		pthread_mutex_lock(&lv_lock);
		net_status = NS_NET_ERROR;
		pthread_mutex_unlock(&lv_lock);
		return -1;
	}
	pthread_detach(tid);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_obdedex_iurive_sg_net_TcpCommunication_disconnect(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lv_lock);
	conn_gen++;
	if (conn_fd >= 0)
		shutdown(conn_fd, SHUT_RDWR);
	conn_fd = -1;
	net_status = NS_CLOSED;
	pthread_mutex_unlock(&lv_lock);
	return 0;
}

/* ---- liveviewer/MySurfaceView ---- */

/* The latest picture of split index: a solid frame in its camera's colour, when it is streamed. */
JNIEXPORT jint JNICALL Java_com_obdedex_iurive_sg_liveviewer_MySurfaceView_getFrame(JNIEnv *env, jobject obj,
	jint index, jintArray pixels)
{
	jsize i, n = (*env)->GetArrayLength(env, pixels);
	jint colour, *p;
	int ok;

	pthread_mutex_lock(&lv_lock);
	ok = connected_locked() && index >= 0 && index < MAX_CH && (ch_mask >> index & 1)
		&& (stream_mode == STREAM_QUAD || index == select_split);
	colour = ok ? palette[ch_map[index] & (MAX_CH - 1)] : 0;
	pthread_mutex_unlock(&lv_lock);
	if (!ok)
		return 0;
	p = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (i = 0; i < n; i++)
		p[i] = colour;
	(*env)->ReleaseIntArrayElements(env, pixels, p, 0);
	return 1;
}

/* ---- liveviewer/LiveView ---- */

JNIEXPORT jint JNICALL LV(setSelectSplit)(JNIEnv *env, jobject obj, jint split)
{
	pthread_mutex_lock(&lv_lock);
	select_split = split;
	pthread_mutex_unlock(&lv_lock);
	return 0;
}

JNIEXPORT jint JNICALL LV(getSelectSplit)(JNIEnv *env, jobject obj)
{
	jint split;

	pthread_mutex_lock(&lv_lock);
	split = select_split;
	pthread_mutex_unlock(&lv_lock);
	return split;
}

static jint set_stream(int mode)
{
	pthread_mutex_lock(&lv_lock);
	stream_mode = mode;
	pthread_mutex_unlock(&lv_lock);
	return 0;
}

JNIEXPORT jint JNICALL LV(requestSelectStream)(JNIEnv *env, jobject obj)
{
	return set_stream(STREAM_SELECT);
}

JNIEXPORT jint JNICALL LV(requestQuadStream)(JNIEnv *env, jobject obj)
{
	return set_stream(STREAM_QUAD);
}

JNIEXPORT jint JNICALL LV(ptzControl)(JNIEnv *env, jobject obj, jint channel, jint cmd, jint speed)
{
	int ok;

	pthread_mutex_lock(&lv_lock);
	ok = connected_locked();
	if (ok) {
		ptz_last[0] = channel;
		ptz_last[1] = cmd;
		ptz_last[2] = speed;
	}
	pthread_mutex_unlock(&lv_lock);
	return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL LV(playBackControl)(JNIEnv *env, jobject obj, jint cmd)
{
	int ok;

	pthread_mutex_lock(&lv_lock);
	ok = connected_locked() && play_mode == 0;
	if (ok)
		pb_last = cmd;
	pthread_mutex_unlock(&lv_lock);
	return ok ? 0 : -1;
}

static int is_connected(void)
{
	int ok;

	pthread_mutex_lock(&lv_lock);
	ok = connected_locked();
	pthread_mutex_unlock(&lv_lock);
	return ok;
}

JNIEXPORT jint JNICALL LV(getDeviceType)(JNIEnv *env, jobject obj)
{
	return is_connected() ? DEVICE_TYPE : 0;
}

/* The recorder's web server port: the system property http.port (the stand-in recorder's HTTP
 * server reads the same one), else 80. */
JNIEXPORT jint JNICALL LV(getWebPort)(JNIEnv *env, jobject obj)
{
	jclass cls;
	jmethodID mid;
	jobject port;

	if (!is_connected())
		return 0;
	cls = (*env)->FindClass(env, "java/lang/Integer");
	mid = (*env)->GetStaticMethodID(env, cls, "getInteger", "(Ljava/lang/String;I)Ljava/lang/Integer;");
	port = (*env)->CallStaticObjectMethod(env, cls, mid, (*env)->NewStringUTF(env, "http.port"), (jint)80);
	mid = (*env)->GetMethodID(env, cls, "intValue", "()I");
	return (*env)->CallIntMethod(env, port, mid);
}

JNIEXPORT jint JNICALL LV(getDvrSeconds)(JNIEnv *env, jobject obj)
{
	time_t now = time(NULL);
	struct tm local;
	localtime_r(&now, &local);
	return is_connected() ? (jint)(now + local.tm_gmtoff) : 0;
}

JNIEXPORT jstring JNICALL LV(getDvrModel)(JNIEnv *env, jobject obj)
{
	return (*env)->NewStringUTF(env, is_connected() ? DVR_MODEL : "");
}

JNIEXPORT jint JNICALL LV(setTenMinChekerEnable)(JNIEnv *env, jobject obj, jboolean enable)
{
	pthread_mutex_lock(&lv_lock);
	ten_min_checker = enable;
	pthread_mutex_unlock(&lv_lock);
	return 0;
}

JNIEXPORT jint JNICALL LV(getNetworkStatus)(JNIEnv *env, jobject obj)
{
	jint status;

	pthread_mutex_lock(&lv_lock);
	status = net_status;
	pthread_mutex_unlock(&lv_lock);
	return status;
}

/* ---- util/StreamAudio: the recorder's sound ---- */

JNIEXPORT jint JNICALL Java_com_obdedex_iurive_sg_util_StreamAudio_initAudioQueue(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lv_lock);
	aq_head = aq_len = 0;
	aq_on = 1;
	pthread_mutex_unlock(&lv_lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_obdedex_iurive_sg_util_StreamAudio_uninitAudioQueue(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lv_lock);
	aq_head = aq_len = 0;
	aq_on = 0;
	pthread_mutex_unlock(&lv_lock);
	return 0;
}

/* Hands out the queued u-law bytes, as many as fit in buf. */
JNIEXPORT jint JNICALL Java_com_obdedex_iurive_sg_util_StreamAudio_GetAudio(JNIEnv *env, jobject obj, jbyteArray buf)
{
	jsize n = (*env)->GetArrayLength(env, buf);
	jsize first;

	pthread_mutex_lock(&lv_lock);
	if (n > aq_len)
		n = aq_len;
	first = n < AUDIO_QUEUE - aq_head ? n : AUDIO_QUEUE - aq_head;
	(*env)->SetByteArrayRegion(env, buf, 0, first, (jbyte *)audio_q + aq_head);
	(*env)->SetByteArrayRegion(env, buf, first, n - first, (jbyte *)audio_q);
	aq_head = (aq_head + n) % AUDIO_QUEUE;
	aq_len -= n;
	pthread_mutex_unlock(&lv_lock);
	return n;
}

JNIEXPORT jint JNICALL Java_com_obdedex_iurive_sg_util_StreamAudio_msleep(JNIEnv *env, jobject obj, jint msec)
{
	usleep((useconds_t)msec * 1000);
	return 0;
}

/* ---- util/Recorder: talk-back ---- */

/* Sends the u-law bytes to the recorder, which plays them back: they join the audio queue. */
JNIEXPORT jint JNICALL Java_com_obdedex_iurive_sg_util_Recorder_sendAudio(JNIEnv *env, jobject obj, jbyteArray buf, jint len)
{
	jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
	int i, ok;

	pthread_mutex_lock(&lv_lock);
	ok = connected_locked();
	if (ok)
		send(conn_fd, data, len, MSG_NOSIGNAL | MSG_DONTWAIT);
	for (i = 0; ok && aq_on && i < len && aq_len < AUDIO_QUEUE; i++, aq_len++)
		audio_q[(aq_head + aq_len) % AUDIO_QUEUE] = (unsigned char)data[i];
	pthread_mutex_unlock(&lv_lock);
	(*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
	return ok ? len : -1;
}
