/*
 * Stand-in for the recorder's native client library: the setup.ini transfers of
 * sdsetup/OptionActivity. Real FTP with libcurl to ftp://Define.DOWN_IP:Define.DOWN_PORT/setup/,
 * logging in with the empty user name; each transfer runs on its own thread and leaves its result
 * in a state that OptionActivity polls with jniGetState.
 */
#include <jni.h>
#include <curl/curl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

enum { ST_BUSY = 0, ST_OK = 1, ST_REBOOT = 2, ST_FORMAT = 3, ST_NO_CONNECT = -1, ST_DOWN_FAIL = -2,
	ST_UP_FAIL = -3, ST_TIME_FAIL = -4, ST_READ_FAIL = -5 };
enum { JOB_UPLOAD = 0, JOB_DOWNLOAD = 1, JOB_TIME = 2 };

static pthread_mutex_t ftp_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_once_t curl_once = PTHREAD_ONCE_INIT;
static char save_path[1024];
static char file_name[256];
static int ftp_state = ST_BUSY;

struct ftp_job {
	int kind;
	char url[1400];
	char local[1400];
	char text[64];
	int flag;
};

static void set_state(int s)
{
	pthread_mutex_lock(&ftp_lock);
	ftp_state = s;
	pthread_mutex_unlock(&ftp_lock);
}

static void init_curl(void)
{
	curl_global_init(CURL_GLOBAL_DEFAULT);
}

static int no_connection(CURLcode rc)
{
	return rc == CURLE_COULDNT_CONNECT || rc == CURLE_COULDNT_RESOLVE_HOST || rc == CURLE_OPERATION_TIMEDOUT
		|| rc == CURLE_WEIRD_SERVER_REPLY || rc == CURLE_LOGIN_DENIED || rc == CURLE_GOT_NOTHING;
}

static CURLcode transfer(const char *url, FILE *fp, int upload)
{
	CURL *curl = curl_easy_init();
	CURLcode rc;

	if (curl == NULL)
		return CURLE_FAILED_INIT;
	curl_easy_setopt(curl, CURLOPT_URL, url);
	curl_easy_setopt(curl, CURLOPT_USERNAME, "");
	curl_easy_setopt(curl, CURLOPT_PASSWORD, "");
	curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
	curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT_MS, 3000L);
	curl_easy_setopt(curl, CURLOPT_TIMEOUT_MS, 10000L);
	if (upload) {
		curl_easy_setopt(curl, CURLOPT_UPLOAD, 1L);
		curl_easy_setopt(curl, CURLOPT_READDATA, fp);
	} else {
		curl_easy_setopt(curl, CURLOPT_WRITEDATA, fp);
	}
	rc = curl_easy_perform(curl);
	curl_easy_cleanup(curl);
	return rc;
}

static int fail_state(int kind)
{
	return kind == JOB_DOWNLOAD ? ST_DOWN_FAIL : kind == JOB_UPLOAD ? ST_UP_FAIL : ST_TIME_FAIL;
}

static void *ftp_worker(void *arg)
{
	struct ftp_job *job = arg;
	int fail = fail_state(job->kind);
	int state;
	FILE *fp;
	CURLcode rc;

	if (job->kind == JOB_DOWNLOAD)
		fp = fopen(job->local, "wb");
	else if (job->kind == JOB_UPLOAD)
		fp = fopen(job->local, "rb");
	else
		fp = fmemopen(job->text, strlen(job->text), "r");

	if (fp == NULL) {
		set_state(job->kind == JOB_UPLOAD ? ST_READ_FAIL : fail);
		free(job);
		return NULL;
	}
	rc = transfer(job->url, fp, job->kind != JOB_DOWNLOAD);
	fclose(fp);

	if (rc == CURLE_OK)
		state = job->kind != JOB_TIME ? ST_OK : job->flag == 2 ? ST_FORMAT : ST_REBOOT;
	else
		state = no_connection(rc) ? ST_NO_CONNECT : fail;
	if (rc != CURLE_OK && job->kind == JOB_DOWNLOAD)
		remove(job->local);
	set_state(state);
	free(job);
	return NULL;
}

/* Builds ftp://DOWN_IP:DOWN_PORT/setup/<name> from util/Define. */
static int recorder_url(JNIEnv *env, char *buf, size_t size, const char *name)
{
	jclass define = (*env)->FindClass(env, "com/obdedex/iurive/sg/util/Define");
	jfieldID ip_id, port_id;
	jstring ip;
	const char *ip_chars;

	if (define == NULL)
		return -1;
	ip_id = (*env)->GetStaticFieldID(env, define, "DOWN_IP", "Ljava/lang/String;");
	port_id = (*env)->GetStaticFieldID(env, define, "DOWN_PORT", "I");
	if (ip_id == NULL || port_id == NULL)
		return -1;
	ip = (jstring) (*env)->GetStaticObjectField(env, define, ip_id);
	ip_chars = (*env)->GetStringUTFChars(env, ip, NULL);
	snprintf(buf, size, "ftp://%s:%d/setup/%s", ip_chars, (int) (*env)->GetStaticIntField(env, define, port_id), name);
	(*env)->ReleaseStringUTFChars(env, ip, ip_chars);
	return 0;
}

static int start_job(JNIEnv *env, struct ftp_job *job, const char *remote_name)
{
	pthread_t thread;

	pthread_once(&curl_once, init_curl);
	set_state(ST_BUSY);
	if (recorder_url(env, job->url, sizeof(job->url), remote_name) != 0) {
		(*env)->ExceptionClear(env);
		free(job);
		set_state(ST_NO_CONNECT);
		return -1;
	}
	if (pthread_create(&thread, NULL, ftp_worker, job) != 0) {
		set_state(fail_state(job->kind));
		free(job);
		return -1;
	}
	pthread_detach(thread);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_obdedex_iurive_sg_sdsetup_OptionActivity_jniInitFTP(JNIEnv *env, jobject thiz,
	jstring path, jstring name)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);

	pthread_mutex_lock(&ftp_lock);
	snprintf(save_path, sizeof(save_path), "%s", p);
	snprintf(file_name, sizeof(file_name), "%s", n);
	pthread_mutex_unlock(&ftp_lock);
	(*env)->ReleaseStringUTFChars(env, path, p);
	(*env)->ReleaseStringUTFChars(env, name, n);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_obdedex_iurive_sg_sdsetup_OptionActivity_jniUninitFTP(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&ftp_lock);
	save_path[0] = '\0';
	file_name[0] = '\0';
	pthread_mutex_unlock(&ftp_lock);
	return 0;
}

/* 1 downloads /setup/<name> into <save path>/<name>; 0 uploads that copy back. */
JNIEXPORT jint JNICALL Java_com_obdedex_iurive_sg_sdsetup_OptionActivity_jniDownSetupINI(JNIEnv *env, jobject thiz,
	jint down)
{
	struct ftp_job *job = calloc(1, sizeof(*job));
	char name[256];

	if (job == NULL)
		return -1;
	job->kind = down ? JOB_DOWNLOAD : JOB_UPLOAD;
	pthread_mutex_lock(&ftp_lock);
	snprintf(name, sizeof(name), "%s", file_name);
	snprintf(job->local, sizeof(job->local), "%s/%s", save_path, file_name);
	if (down)
		mkdir(save_path, 0777);
	pthread_mutex_unlock(&ftp_lock);
	return start_job(env, job, name);
}

JNIEXPORT jint JNICALL Java_com_obdedex_iurive_sg_sdsetup_OptionActivity_jniGetState(JNIEnv *env, jobject thiz)
{
	int s;

	pthread_mutex_lock(&ftp_lock);
	s = ftp_state;
	pthread_mutex_unlock(&ftp_lock);
	return s;
}

/* Leaves the time (seconds) and the flag (1 reboot, 2 format) on the recorder in /setup/time.txt. */
JNIEXPORT jint JNICALL Java_com_obdedex_iurive_sg_sdsetup_OptionActivity_jniSetTime(JNIEnv *env, jobject thiz,
	jlong t, jint is_format)
{
	struct ftp_job *job = calloc(1, sizeof(*job));

	if (job == NULL)
		return -1;
	job->kind = JOB_TIME;
	job->flag = is_format;
	snprintf(job->text, sizeof(job->text), "time=%lld\nformat=%d\n", (long long) t, (int) is_format);
	return start_job(env, job, "time.txt");
}

JNIEXPORT jint JNICALL Java_com_obdedex_iurive_sg_sdsetup_OptionActivity_jniStateOK(JNIEnv *env, jobject thiz)
{
	set_state(ST_BUSY);
	return 0;
}
