/*
 * Stand-in for the AR engine's native library libtiAndroidAR2.so, the native side of
 * ti.dfusionmobile.tiInterface (the real engine, a renderer and face tracker, can't be had).
 * It draws nothing. Every answer is computed from what the Java side sends: commands queued by
 * EnqueueCommand run in RenderingRender once a scene is loaded and answer through the registered
 * app functions (String[] methods) on the rendering thread; asset manifests are fetched through
 * the Java download manager; tracking is read from the luma of the pushed camera frames; the
 * photo is the last frame written as a BMP file; hidden assets can't be tapped; offline, only
 * manifests fetched before (for the same app data folder) are had; a paused video keeps its
 * tracking status. The SaaS authorization (a licence check) always refuses.
 * Java's lock serializes the natives; this file's mutex guards its own state and is never held
 * while calling into Java. Logs go to stderr.
 */
#include <jni.h>
#include <locale.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_ti_dfusionmobile_tiInterface_JNI##name
#define INST(fail) inst *s = (id >= 0 && id < NI) ? &S[id] : NULL; if (!s) return fail
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)
#define LOG(...) (fprintf(stderr, "[engine stand-in] " __VA_ARGS__), fputc('\n', stderr))
#define NI 2        /* instance 0, and instance 1 that tiInterface's constructor probes */
#define NFUN 64
#define NASSET 64
#define NDL 128
#define NCACHE 64
#define MAXA 12

enum { CALL, DOWNLOAD, ACQUIRE };                 /* what the render call does with a message */
enum { PENDING, DONE, FAILED };                   /* asset state */
enum { REQUESTED, STARTED, FINISHED, DLFAILED };  /* download state */

typedef struct { int type, id, n; char *name, *a[MAXA]; } msg;
typedef struct { msg *v; int n, cap; } queue;
typedef struct { char name[64], url[512]; int used, vp, dl, dlonly, state, seq, dirty; float x, y, rot; } asset;
typedef struct { int id, state; long bytes; } dlrec;
typedef struct {
	int opened, loaded, ready, paused, hidden, offline, touch, mode, sel, selasset, w, h, frontcam, photos, seq;
	char datadir[512], apppath[512];
	struct { char name[64]; jobject obj; jmethodID mid; } fun[NFUN];
	jobject dlman, input, sound, lic;
	queue cmds, out;
	asset as[NASSET];
	unsigned char *frame; long flen; int fw, fh, ffmt, roi[4]; long long t0, t1;
	const char *track, *told;
	int tdown, tdrag; float tx0, ty0, tlx, tly;
} inst;

static inst S[NI];
static dlrec D[NDL];
static int nextdl = 1;
static char cache[NCACHE][1100]; static int ncache;   /* manifests fetched so far, per app data folder */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static locale_t cloc;
static const char NT[] = "not_tracked";

/* ---- helpers ---- */
static int exc(JNIEnv *e) {
	if (!(*e)->ExceptionCheck(e)) return 0;
	(*e)->ExceptionDescribe(e);
	(*e)->ExceptionClear(e);
	return 1;
}
static char *jdup(JNIEnv *e, jstring j) {
	const char *c = j ? (*e)->GetStringUTFChars(e, j, NULL) : NULL;
	char *r = strdup(c ? c : "");
	if (c) (*e)->ReleaseStringUTFChars(e, j, c);
	exc(e);
	return r;
}
static void jcpy(JNIEnv *e, jstring j, char *dst, size_t n) {
	char *c = jdup(e, j);
	snprintf(dst, n, "%s", c);
	free(c);
}
static void setref(JNIEnv *e, jobject *slot, jobject o) {
	jobject old = *slot;
	*slot = o ? (*e)->NewGlobalRef(e, o) : NULL;
	if (old) (*e)->DeleteGlobalRef(e, old);
}
static msg *push(queue *q) {
	if (q->n == q->cap) { q->cap = q->cap ? 2 * q->cap : 16; q->v = realloc(q->v, q->cap * sizeof(msg)); }
	memset(&q->v[q->n], 0, sizeof(msg));
	return &q->v[q->n++];
}
static void mfree(msg *m) { free(m->name); for (int i = 0; i < m->n; i++) free(m->a[i]); }
static void qfree(queue *q) { for (int i = 0; i < q->n; i++) mfree(&q->v[i]); free(q->v); memset(q, 0, sizeof *q); }
static msg *out(inst *s, int type, const char *name, int n, ...) {
	va_list ap;
	msg *m = push(&s->out);
	m->type = type; m->name = strdup(name); m->n = n;
	va_start(ap, n);
	for (int i = 0; i < n; i++) m->a[i] = strdup(va_arg(ap, const char *));
	va_end(ap);
	return m;
}
static void err(inst *s, const char *cmd, const char *code, const char *detail) {
	char b[1200];
	snprintf(b, sizeof b, "%s:%s:%s", cmd, code, detail);
	LOG("error %s", b);
	out(s, CALL, "OnErrorStatusChanged", 1, b);
}
static int hasfun(inst *s, const char *name) {
	for (int i = 0; i < NFUN; i++) if (s->fun[i].obj && !strcmp(s->fun[i].name, name)) return 1;
	return 0;
}
static dlrec *dl(int id) { return id > 0 && D[id % NDL].id == id ? &D[id % NDL] : NULL; }
static long long now(void) { struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t); return t.tv_sec * 1000000000LL + t.tv_nsec; }

/* ---- viewports: 1 single, 2 two side by side, 5 two stacked, 4 quarters; numbered from 1 ---- */
static int nvp(int mode) { return mode == 4 ? 4 : (mode == 2 || mode == 5) ? 2 : 1; }
static void rect(inst *s, int k, int r[4]) {
	int W = s->w, H = s->h, m = s->mode;
	r[0] = 0; r[1] = 0; r[2] = W; r[3] = H;
	if (m == 2) { r[2] = W / 2; r[0] = (k - 1) * r[2]; }
	else if (m == 5) { r[3] = H / 2; r[1] = (k - 1) * r[3]; }
	else if (m == 4) { r[2] = W / 2; r[3] = H / 2; r[0] = ((k - 1) % 2) * r[2]; r[1] = ((k - 1) / 2) * r[3]; }
}
static void emitvp(inst *s) {
	int r[4]; char b[5][16];
	rect(s, s->sel, r);
	snprintf(b[0], 16, "%d", s->sel);
	for (int i = 0; i < 4; i++) snprintf(b[i + 1], 16, "%d", r[i]);
	out(s, CALL, "OnViewportSelectedChanged", 5, b[0], b[1], b[2], b[3], b[4]);
}
static void setmode(inst *s, int mode) {
	s->mode = mode;
	if (nvp(mode) > 1 && s->sel > nvp(mode)) s->sel = 1;
	emitvp(s);
}
static int vparg(inst *s, const char *a) { int v = atoi(a); return (!strcmp(a, "selected") || v < 1) ? s->sel : v; }

/* ---- camera frame: luma of NV21/YV12/NV16/YUV_420_888 (plane first) or YUY2 (format 20) ---- */
static int Y(inst *s, int x, int y) { return s->ffmt == 20 ? s->frame[2 * (y * s->fw + x)] : s->frame[y * s->fw + x]; }

/* The subject is the region whose luma stands out from the frame's border (its median, with
 * the spread of its middle half as the noise allowance, so a subject touching the edge is kept). */
static const char *track(inst *s) {
	int w = s->fw, h = s->fh, st = 1 + (w > h ? w : h) / 320, b = (w < h ? w : h) / 16, x, y, i;
	int x0 = -1, x1 = 0, y0 = -1, y1 = 0, cmax = 0, rmax = 0, med = -1, p25 = -1, p75 = -1;
	long hist[256] = { 0 }, n = 0, c = 0, tot = 0, all = 0;
	if (w < 16 || h < 16) return NT;
	if (b < 1) b = 1;
	for (y = 0; y < h; y += st) for (x = 0; x < w; x += st)
		if (x < b || y < b || x >= w - b || y >= h - b) { hist[Y(s, x, y)]++; n++; }
	for (i = 0; i < 256; i++) {
		c += hist[i];
		if (p25 < 0 && 4 * c >= n) p25 = i;
		if (med < 0 && 2 * c >= n) med = i;
		if (p75 < 0 && 4 * c >= 3 * n) p75 = i;
	}
	int thr = 24 + 2 * (p75 - p25), *cc = calloc(w + h, sizeof(int)), *rc = cc + w;
	for (y = 0; y < h; y += st) for (x = 0; x < w; x += st, all++)
		if (abs(Y(s, x, y) - med) > thr) { cc[x]++; rc[y]++; tot++; }
	for (x = 0; x < w; x++) if (cc[x] > cmax) cmax = cc[x];
	for (y = 0; y < h; y++) if (rc[y] > rmax) rmax = rc[y];
	for (x = 0; x < w; x++) if (cc[x] && cc[x] * 10 >= cmax) { if (x0 < 0) x0 = x; x1 = x; }
	for (y = 0; y < h; y++) if (rc[y] && rc[y] * 10 >= rmax) { if (y0 < 0) y0 = y; y1 = y; }
	free(cc);
	if (tot * 400 < all || x0 < 0 || y0 < 0) return NT;   /* under a quarter of a percent: nobody */
	double fw = (double)(x1 - x0 + st) / w, cx = (x0 + x1) / 2.0 / w - 0.5, cy = (y0 + y1) / 2.0 / h - 0.5;
	return fw > 0.8 ? "too_close" : fw < 0.15 ? "too_far" : (fabs(cx) > 0.25 || fabs(cy) > 0.25) ? "not_centered" : "tracked";
}

static void put(unsigned char *p, unsigned v, int n) { for (int i = 0; i < n; i++) p[i] = v >> (8 * i); }
static unsigned char clamp(double v) { return v < 0 ? 0 : v > 255 ? 255 : (unsigned char)v; }

/* The photo: the last camera frame as a 24-bit BMP (colour from NV21's chroma, else grey). */
static void photo(inst *s) {
	char path[1100]; const char *dir = s->apppath[0] ? s->apppath : s->datadir;
	int w = s->fw, h = s->fh, row = (w * 3 + 3) & ~3, nv21 = s->ffmt == 17 && w % 2 == 0 && h % 2 == 0 && s->flen >= (long)w * h * 3 / 2;
	unsigned char hd[54] = { 'B', 'M' };
	if (!s->frame) { err(s, "ti_takePhoto", "IMAGE_NOT_FOUND", "no camera frame"); return; }
	if (!dir[0]) { err(s, "ti_takePhoto", "FILE_NOT_FOUND", "no application data path"); return; }
	mkdir(dir, 0777);
	snprintf(path, sizeof path, "%.1000s%sphoto_%d.bmp", dir, dir[strlen(dir) - 1] == '/' ? "" : "/", ++s->photos);
	FILE *f = fopen(path, "wb");
	if (!f) { err(s, "ti_takePhoto", "FILE_NOT_FOUND", path); return; }
	put(hd + 2, 54 + row * h, 4); put(hd + 10, 54, 4); put(hd + 14, 40, 4); put(hd + 18, w, 4); put(hd + 22, h, 4);
	put(hd + 26, 1, 2); put(hd + 28, 24, 2); put(hd + 34, row * h, 4); put(hd + 38, 2835, 4); put(hd + 42, 2835, 4);
	fwrite(hd, 1, 54, f);
	unsigned char *r = calloc(row, 1);
	for (int y = h - 1; y >= 0; y--) {
		for (int x = 0; x < w; x++) {
			double l = Y(s, x, y), u = 0, v = 0;
			if (nv21) { unsigned char *c = s->frame + w * h + (y / 2) * w + (x / 2) * 2; v = c[0] - 128; u = c[1] - 128; }
			r[3 * x] = clamp(l + 1.772 * u); r[3 * x + 1] = clamp(l - 0.344 * u - 0.714 * v); r[3 * x + 2] = clamp(l + 1.402 * v);
		}
		fwrite(r, 1, row, f);
	}
	free(r);
	if (fclose(f)) { err(s, "ti_takePhoto", "INTERNAL_ERROR", path); return; }
	out(s, CALL, "OnScreenshotPerformed", 1, path);
}

/* ---- assets ---- */
static asset *findasset(inst *s, const char *name) {
	for (int i = 0; i < NASSET; i++) if (s->as[i].used && !strcmp(s->as[i].name, name)) return &s->as[i];
	return NULL;
}
static void unset(inst *s, asset *x) {
	if (s->selasset == x - s->as) {   /* a selected asset is let go first */
		out(s, CALL, "OnAssetSelectStatusChanged", 2, x->name, "false");
		s->selasset = -1;
	}
	out(s, CALL, "OnAssetsLoadingStatusChanged", 2, x->name, "unloading");
	out(s, CALL, "OnAssetsLoadingStatusChanged", 2, x->name, "unloaded");
	x->used = 0;
}
static const char *cachekey(inst *s, const char *url) {
	static char k[1100];
	snprintf(k, sizeof k, "%s|%s", s->apppath[0] ? s->apppath : s->datadir, url);
	return k;
}

static void setassets(inst *s, msg *m, int dlonly) {
	const char *name = m->a[0], *url = m->n > 1 ? m->a[1] : m->a[0];
	asset *x = findasset(s, name);
	for (int i = 0; !x && i < NASSET; i++) if (!s->as[i].used) x = &s->as[i];
	if (!name[0]) { err(s, m->name, "INCONSISTENT_PARAMETERS", "no asset name"); return; }
	if (!x) { err(s, m->name, "INTERNAL_ERROR", "too many assets"); return; }
	memset(x, 0, sizeof *x);
	snprintf(x->name, sizeof x->name, "%s", name);
	snprintf(x->url, sizeof x->url, "%s", url);
	x->used = 1; x->dlonly = dlonly; x->seq = ++s->seq;
	x->vp = dlonly ? 0 : vparg(s, m->n > 2 ? m->a[2] : "selected");
	if (m->n > 5) { x->x = strtof(m->a[4], NULL); x->y = strtof(m->a[5], NULL); }
	if (m->n > 9) x->rot = strtof(m->a[9], NULL);
	x->dl = nextdl++;
	D[x->dl % NDL] = (dlrec){ x->dl, REQUESTED, 0 };
	out(s, CALL, "OnAssetsLoadingStatusChanged", 2, name, dlonly ? "downloading" : "loading");
	for (int i = 0; s->offline && i < NCACHE; i++)   /* offline: only a manifest fetched before */
		if (!strcmp(cache[i], cachekey(s, url))) { D[x->dl % NDL] = (dlrec){ x->dl, FINISHED, 1 }; return; }
	if (s->offline) D[x->dl % NDL].state = DLFAILED;
	else out(s, DOWNLOAD, url, 0)->id = x->dl;
}

/* One enqueued command, run in the render call (state only; Java is called afterwards). */
static void run(inst *s, msg *m) {
	const char *c = m->name, *a0 = m->n > 0 ? m->a[0] : "";
	if (m->n == 0) m->a[m->n++] = strdup("");   /* commands read a[0] */
	LOG("command %s (%d args)", c, m->n);
	if (!strcmp(c, "ti_setAssets")) setassets(s, m, 0);
	else if (!strcmp(c, "ti_downloadAssets")) setassets(s, m, 1);
	else if (!strcmp(c, "ti_unsetAssets")) {
		asset *x;
		if (!strcmp(a0, "selected")) {
			int vp = vparg(s, m->n > 1 ? m->a[1] : "selected");
			if (s->selasset >= 0 && (s->mode == 1 || s->as[s->selasset].vp == vp)) unset(s, &s->as[s->selasset]);
		} else if (!a0[0]) {
			for (int i = 0; i < NASSET; i++) if (s->as[i].used) unset(s, &s->as[i]);
		} else if ((x = findasset(s, a0))) unset(s, x);
		else err(s, c, "INCONSISTENT_PARAMETERS", a0);
	} else if (!strcmp(c, "ti_pause")) {
		int p = !strcmp(a0, "true");
		if (!p && strcmp(a0, "false")) err(s, c, "INCONSISTENT_PARAMETERS", a0);
		else if (p != s->paused) {
			s->paused = p;
			out(s, CALL, "OnPauseStatusChanged", 1, a0);
		}
	} else if (!strcmp(c, "ti_setViewportMode")) {
		int v = atoi(a0);
		if (v == 1 || v == 2 || v == 4 || v == 5) setmode(s, v); else err(s, c, "INCONSISTENT_PARAMETERS", a0);
	} else if (!strcmp(c, "ti_setNumViewports")) {
		int v = atoi(a0);
		if (v == 1 && m->n > 1) { int k = vparg(s, m->a[1]); s->sel = k > 4 ? s->sel : k; }
		if (v == 1 || v == 2 || v == 4) setmode(s, v); else err(s, c, "INCONSISTENT_PARAMETERS", a0);
	} else if (!strcmp(c, "ti_showAssets") || !strcmp(c, "ti_setTryMode")) {
		int mode = !strcmp(c, "ti_setTryMode");
		const char *v = !mode ? a0 : !strcmp(a0, "connected") && m->n > 1 ? m->a[1] : "";
		if (strcmp(v, "true") && strcmp(v, "false")) err(s, c, "INCONSISTENT_PARAMETERS", a0);
		else if (mode) s->offline = !strcmp(v, "false");   /* offline: no manifest fetched */
		else s->hidden = !strcmp(v, "false");              /* hidden assets can't be tapped */
	} else if (!strcmp(c, "ti_showTopView")) {
		int k = m->n > 1 ? vparg(s, m->a[1]) : s->sel;
		if ((strcmp(a0, "true") && strcmp(a0, "false")) || k > nvp(s->mode)) err(s, c, "INCONSISTENT_PARAMETERS", a0);
	} else if (!strcmp(c, "ti_setBackground")) {
		struct stat st;
		const char *f = strncmp(a0, "file://", 7) ? a0 : a0 + 7;
		if (stat(f, &st) || !S_ISREG(st.st_mode)) err(s, c, "FILE_NOT_FOUND", a0);
	} else if (!strcmp(c, "ti_scaleAssets")) {
		int n = 0;
		for (int i = 0; i < NASSET; i++) n += s->as[i].used && !s->as[i].dlonly && s->as[i].state == DONE;
		if (strtof(a0, NULL) <= 0) err(s, c, "INCONSISTENT_PARAMETERS", a0);
		else if (!n) err(s, c, "NO_ASSETS", a0);
	} else if (!strcmp(c, "ti_takePhoto")) photo(s);
	else if (!strcmp(c, "ti_recalibrate")) {
		out(s, CALL, "OnTrackingStatusChanged", 1, NT);
		out(s, CALL, "OnTrackingStatusChanged", 1, "wait");
		s->track = s->told = "wait";
	} else if (!strcmp(c, "ti_setAppDataPath")) snprintf(s->apppath, sizeof s->apppath, "%s", a0);
	else if (!strcmp(c, "ti_enableSaas")) err(s, c, "INTERNAL_ERROR", "SaaS not authorized");
	else if (strcmp(c, "ti_setPlayerConfig") && strcmp(c, "ti_setCustomerConfig") && strcmp(c, "ti_setAssetsDefaultOrientation")
	         && strcmp(c, "ti_set3DAssetsDefaultPosition") && strcmp(c, "ti_set3DLiteAssetsDefaultPosition"))
		err(s, c, "INCONSISTENT_COMMAND", c);
}

/* Render-thread work on the locked state: start-up, commands, download results, tracking, poses. */
static void step(inst *s) {
	char b[3][32];
	if (!s->ready) {
		s->ready = 1; s->track = s->told = NT;
		out(s, CALL, "INTERNAL_attachCameraHandler", 0);
		out(s, CALL, "OnInitializationFinished", 1, "command_ready");
		out(s, CALL, "OnTrackingStatusChanged", 1, NT);
		out(s, ACQUIRE, "acquireTouchScreen", 0);
	}
	queue q = s->cmds;
	memset(&s->cmds, 0, sizeof q);
	for (int i = 0; i < q.n; i++) run(s, &q.v[i]);
	qfree(&q);
	for (int i = 0; i < NASSET; i++) {
		asset *x = &s->as[i]; dlrec *d = dl(x->dl);
		if (!x->used || x->state != PENDING || !d || d->state < FINISHED) continue;
		x->state = d->state == FINISHED && d->bytes > 0 ? DONE : FAILED;
		if (x->state == DONE) strcpy(cache[ncache++ % NCACHE], cachekey(s, x->url));   /* the engine's cache */
		LOG("asset %s: manifest %s (%ld bytes)", x->name, x->state == DONE ? "arrived" : "failed", d->bytes);
		out(s, CALL, "OnAssetsLoadingStatusChanged", 2, x->name, x->state == FAILED ? "error" : x->dlonly ? "downloaded" : "loaded");
	}
	if (strcmp(s->track, s->told)) { s->told = s->track; out(s, CALL, "OnTrackingStatusChanged", 1, s->track); }
	for (int i = 0; i < NASSET; i++) {
		asset *x = &s->as[i];
		if (!x->used || !x->dirty) continue;
		x->dirty = 0;
		snprintf(b[0], 32, "%.4f", x->x); snprintf(b[1], 32, "%.4f", x->y); snprintf(b[2], 32, "%.4f", x->rot);
		out(s, CALL, "OnAssetPoseChanged", 4, x->name, b[0], b[1], b[2]);
	}
}

/* Calls into Java for one message, without the mutex. */
static void deliver(JNIEnv *e, inst *s, msg *m) {
	jobject o = NULL; jmethodID mid = NULL;
	if ((*e)->PushLocalFrame(e, 32)) { exc(e); return; }
	LOCK;
	if (m->type == CALL) {
		for (int i = 0; i < NFUN; i++)
			if (s->fun[i].obj && !strcmp(s->fun[i].name, m->name)) { o = (*e)->NewLocalRef(e, s->fun[i].obj); mid = s->fun[i].mid; }
	} else o = (*e)->NewLocalRef(e, m->type == DOWNLOAD ? s->dlman : s->input);
	UNLOCK;
	if (m->type == CALL && o) {
		jobjectArray arr = (*e)->NewObjectArray(e, m->n, (*e)->FindClass(e, "java/lang/String"), NULL);
		for (int i = 0; arr && i < m->n; i++) (*e)->SetObjectArrayElement(e, arr, i, (*e)->NewStringUTF(e, m->a[i]));
		if (!exc(e)) (*e)->CallVoidMethod(e, o, mid, arr);
		exc(e);
	} else if (m->type == CALL) LOG("no app function registered for %s", m->name);
	else if (m->type == DOWNLOAD) {
		int ok = 0;
		if (o) {
			mid = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), "startDownloadTask", "(ILjava/lang/String;Z[Ljava/lang/String;[BLjava/lang/String;)V");
			if (exc(e)) mid = NULL;
			if (mid) (*e)->CallVoidMethod(e, o, mid, m->id, (*e)->NewStringUTF(e, m->name), JNI_FALSE, NULL, NULL, (*e)->NewStringUTF(e, "GET"));
			ok = mid && !exc(e);
		}
		if (!ok) { LOG("download %d of %s could not start", m->id, m->name); LOCK; if (dl(m->id)) dl(m->id)->state = DLFAILED; UNLOCK; }
	} else if (o) {
		mid = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), "acquireTouchScreen", "(Z)Z");
		if (exc(e)) mid = NULL;
		if (mid) (*e)->CallBooleanMethod(e, o, mid, JNI_TRUE);   /* false when it was acquired already */
		int r = mid && !exc(e);
		LOCK; s->touch = r; UNLOCK;
	}
	(*e)->PopLocalFrame(e, NULL);
}

/* Closes the scene: assets, selection and tracking go; the camera is handed back. */
static void unload(inst *s, int events) {
	for (int i = 0; i < NASSET; i++) if (s->as[i].used) { if (events) unset(s, &s->as[i]); s->as[i].used = 0; }
	if (s->loaded && events) out(s, CALL, "INTERNAL_detachCameraHandler", 0);
	s->loaded = s->ready = s->tdown = 0; s->selasset = -1;
}

/* ---- natives ---- */
FN(jboolean, globalInitialize)(JNIEnv *e, jobject o, jint id) { INST(JNI_FALSE); LOG("initialize instance %d", id); return JNI_TRUE; }
FN(void, globalSetCustomUserAppDataDirectory)(JNIEnv *e, jobject o, jint id, jstring d) { INST(); LOCK; jcpy(e, d, s->datadir, sizeof s->datadir); UNLOCK; }
FN(void, globalTerminate)(JNIEnv *e, jobject o, jint id) {
	INST();
	LOCK;
	for (int i = 0; i < NFUN; i++) setref(e, &s->fun[i].obj, NULL);
	setref(e, &s->dlman, NULL); setref(e, &s->input, NULL); setref(e, &s->sound, NULL); setref(e, &s->lic, NULL);
	qfree(&s->cmds); qfree(&s->out); free(s->frame);
	memset(s, 0, sizeof *s);
	UNLOCK;
}
FN(jstring, instanceGetVersion)(JNIEnv *e, jobject o, jint id) { return (*e)->NewStringUTF(e, "engine stand-in 1.0 (stubs/engine)"); }
FN(jboolean, instanceOpen)(JNIEnv *e, jobject o, jint id, jint dev) {
	INST(JNI_FALSE);
	LOCK; s->opened = 1; UNLOCK;
	return JNI_TRUE;
}
FN(jboolean, instanceSetSaasAuthorization)(JNIEnv *e, jobject o, jint id, jint project, jstring key) {
	LOG("SaaS authorization for project %d refused", project);
	return JNI_FALSE;
}
FN(jstring, instanceGetSaasSignature)(JNIEnv *e, jobject o, jint id, jstring challenge) { return (*e)->NewStringUTF(e, ""); }
FN(void, instanceClose)(JNIEnv *e, jobject o, jint id) {
	INST();
	LOCK; unload(s, 0); qfree(&s->out); free(s->frame); s->frame = NULL; s->opened = s->touch = 0; UNLOCK;   /* the camera goes with it */
}
FN(jboolean, instanceIsOpened)(JNIEnv *e, jobject o, jint id) { INST(JNI_FALSE); return s->opened ? JNI_TRUE : JNI_FALSE; }
FN(void, instanceSetCustom)(JNIEnv *e, jobject o, jint id, jstring p) { char b[256]; jcpy(e, p, b, sizeof b); LOG("custom: %s", b); }
FN(jboolean, instanceUnload)(JNIEnv *e, jobject o, jint id) {
	INST(JNI_FALSE);
	LOCK; int was = s->loaded; unload(s, 1); UNLOCK;
	return was ? JNI_TRUE : JNI_FALSE;
}
FN(jboolean, instanceLoad)(JNIEnv *e, jobject o, jint id, jstring path, jstring config) {
	char p[512], c[512];
	INST(JNI_FALSE);
	jcpy(e, path, p, sizeof p); jcpy(e, config, c, sizeof c);
	LOCK;
	int ok = s->opened;
	if (ok) { unload(s, 1); s->loaded = 1; s->paused = s->hidden = s->offline = 0; s->mode = 1; s->sel = 1; s->track = s->told = NT; }
	UNLOCK;
	LOG("load %s %s: %s", p, c, ok ? "loaded" : "refused, instance not open");
	return ok ? JNI_TRUE : JNI_FALSE;
}
/* tiRenderer sends the surface's width and height first, then the display's. */
FN(void, instanceRenderingResize)(JNIEnv *e, jobject o, jint id, jint w, jint h, jint dw, jint dh) { INST(); LOCK; s->w = w; s->h = h; UNLOCK; }
FN(void, instanceRenderingRender)(JNIEnv *e, jobject o, jint id) {
	INST();
	if (!cloc) cloc = newlocale(LC_ALL_MASK, "C", (locale_t)0);
	locale_t old = uselocale(cloc);
	LOCK;
	if (s->opened && s->loaded) step(s);
	queue q = s->out;
	memset(&s->out, 0, sizeof q);
	UNLOCK;
	uselocale(old);
	for (int i = 0; i < q.n; i++) deliver(e, s, &q.v[i]);
	qfree(&q);
}
FN(void, instanceNotifyScreenOrientation)(JNIEnv *e, jobject o, jint id, jint v) { LOG("screen orientation code %d", v); }
FN(void, instanceNotifyCameraOrientation)(JNIEnv *e, jobject o, jint id, jint v) { LOG("camera orientation code %d", v); }
FN(jint, instanceVideocaptureGetFrameROIx)(JNIEnv *e, jobject o, jint id) { INST(0); return s->roi[0]; }
FN(jint, instanceVideocaptureGetFrameROIy)(JNIEnv *e, jobject o, jint id) { INST(0); return s->roi[1]; }
FN(jint, instanceVideocaptureGetFrameROIwidth)(JNIEnv *e, jobject o, jint id) { INST(0); return s->roi[2]; }
FN(jint, instanceVideocaptureGetFrameROIheight)(JNIEnv *e, jobject o, jint id) { INST(0); return s->roi[3]; }
FN(jint, instanceVideocaptureGetWidth)(JNIEnv *e, jobject o, jint id) { INST(0); return s->fw; }
FN(jint, instanceVideocaptureGetHeight)(JNIEnv *e, jobject o, jint id) { INST(0); return s->fh; }
FN(jint, instanceVideocaptureGetFPS)(JNIEnv *e, jobject o, jint id) { INST(0); return s->t0 && s->t1 > s->t0 ? (jint)(1e9 / (s->t1 - s->t0) + 0.5) : 0; }
FN(jint, instanceVideocaptureGetAndroidPixelFormat)(JNIEnv *e, jobject o, jint id) { INST(0); return s->ffmt; }
FN(jboolean, instanceVideocaptureIsUsingFrontCamera)(JNIEnv *e, jobject o, jint id) { INST(JNI_FALSE); return s->frontcam ? JNI_TRUE : JNI_FALSE; }
/* tiCamera sends: frame, width, height, pixel format, ROI x, y, width, height. */
FN(void, instanceVideocapturePushNewFrame)(JNIEnv *e, jobject o, jint id, jbyteArray buf, jint w, jint h, jint fmt,
                                           jint rx, jint ry, jint rw, jint rh) {
	INST();
	long len = buf ? (*e)->GetArrayLength(e, buf) : 0;
	if (w <= 0 || h <= 0 || len < (long)w * h * (fmt == 20 ? 2 : 1)) return;
	LOCK;
	if (!s->paused) {   /* a paused video keeps its last frame */
		s->frame = realloc(s->frame, len);
		(*e)->GetByteArrayRegion(e, buf, 0, len, (jbyte *)s->frame);
		s->flen = len; s->fw = w; s->fh = h; s->ffmt = fmt;
		s->roi[0] = rx; s->roi[1] = ry; s->roi[2] = rw; s->roi[3] = rh;
		s->t0 = s->t1; s->t1 = now();
		s->track = track(s);
	}
	UNLOCK;
	exc(e);
}
FN(void, instanceRegisterSoundManager)(JNIEnv *e, jobject o, jint id, jobject m, jstring n) { INST(); LOCK; setref(e, &s->sound, m); UNLOCK; }
/* Kept only: nothing here refuses a licence through this path (SaaS refusal is the SDK's to handle). */
FN(jboolean, instanceRegisterLicenseNotification)(JNIEnv *e, jobject o, jint id, jobject l, jstring acc, jstring meth) {
	INST(JNI_FALSE);
	LOCK; setref(e, &s->lic, l); UNLOCK;
	return l && meth ? JNI_TRUE : JNI_FALSE;
}
FN(void, instanceRegisterInputManager)(JNIEnv *e, jobject o, jint id, jobject m, jstring n) { INST(); LOCK; setref(e, &s->input, m); s->touch = 0; UNLOCK; }
FN(void, instanceInputKeyboardAddEvent)(JNIEnv *e, jobject o, jint id, jint key, jint action) {}
/* Touch (pointer 0): a tap selects the viewport under it (split mode) and, in the home player,
 * that viewport's asset; a drag moves the selected asset (viewport fractions, y up). */
FN(void, instanceInputTouchAddEvent)(JNIEnv *e, jobject o, jint id, jint action, jint pid, jfloat x, jfloat y) {
	INST();
	LOCK;
	int home = hasfun(s, "OnAssetSelectStatusChanged");
	if (!s->touch || !s->ready || pid != 0) action = -1;
	if (action == 0) { s->tdown = 1; s->tdrag = 0; s->tx0 = s->tlx = x; s->ty0 = s->tly = y; }
	else if (action == 2 && s->tdown) {
		if (hypotf(x - s->tx0, y - s->ty0) > 16) s->tdrag = 1;
		if (s->tdrag && home && s->selasset >= 0) {
			asset *a = &s->as[s->selasset]; int r[4];
			rect(s, a->vp, r);
			if (r[2] > 0 && r[3] > 0) { a->x += (x - s->tlx) / r[2]; a->y -= (y - s->tly) / r[3]; a->dirty = 1; }
		}
		s->tlx = x; s->tly = y;
	} else if (action == 1 && s->tdown) s->tdown = 0; else action = -1;
	if (action == 1 && !s->tdrag) {   /* a tap */
		int k = s->sel, best = -1, r[4];
		for (int i = 1; nvp(s->mode) > 1 && i <= nvp(s->mode); i++) {
			rect(s, i, r);
			if (x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3]) k = i;
		}
		if (k != s->sel) { s->sel = k; emitvp(s); }
		for (int i = 0; home && i < NASSET; i++) {
			asset *a = &s->as[i];
			if (a->used && a->state == DONE && !a->dlonly && !s->hidden && (a->vp == k || s->mode == 1) && (best < 0 || a->seq > s->as[best].seq)) best = i;
		}
		if (home && best == s->selasset) best = -1;   /* a second tap on the selected asset lets it go */
		if (home && s->selasset >= 0) out(s, CALL, "OnAssetSelectStatusChanged", 2, s->as[s->selasset].name, "false");
		if (home && best >= 0) out(s, CALL, "OnAssetSelectStatusChanged", 2, s->as[best].name, "true");
		if (home) s->selasset = best;
	}
	UNLOCK;
}
FN(void, instanceInputLocationAddEvent)(JNIEnv *e, jobject o, jint id, jdouble t, jfloat lo, jfloat la, jfloat al, jfloat ha, jfloat va, jfloat sp, jfloat be) {}
FN(void, instanceInputAccelAddEvent)(JNIEnv *e, jobject o, jint id, jfloat x, jfloat y, jfloat z) {}
FN(void, instanceInputCompassAddEvent)(JNIEnv *e, jobject o, jint id, jfloat x, jfloat y, jfloat z) {}
FN(void, instanceInputGyroscopeAddEvent)(JNIEnv *e, jobject o, jint id, jfloat x, jfloat y, jfloat z) {}
FN(void, instanceInputMotionAddEvent)(JNIEnv *e, jobject o, jint id, jfloat ax, jfloat ay, jfloat az, jfloat gx, jfloat gy, jfloat gz,
                                      jfloat cx, jfloat cy, jfloat cz) {}
FN(jboolean, instanceEnqueueCommand)(JNIEnv *e, jobject o, jint id, jstring cmd, jobjectArray args) {
	INST(JNI_FALSE);
	if (!cmd) return JNI_FALSE;
	msg m = { CALL, 0, 0, jdup(e, cmd), { 0 } };
	int n = args ? (*e)->GetArrayLength(e, args) : 0;
	if (n > MAXA) { LOG("%s: only %d of %d arguments kept", m.name, MAXA, n); n = MAXA; }
	for (m.n = 0; m.n < n; m.n++) {
		jobject a = (*e)->GetObjectArrayElement(e, args, m.n);
		m.a[m.n] = jdup(e, a);
		if (a) (*e)->DeleteLocalRef(e, a);
	}
	LOCK; *push(&s->cmds) = m; UNLOCK;
	return JNI_TRUE;
}
/* A null object unregisters the name. */
FN(jboolean, instanceRegisterAppFunction)(JNIEnv *e, jobject o, jint id, jstring name, jobject obj, jstring meth) {
	char nm[64], me[128]; jmethodID mid = NULL; int slot = -1;
	INST(JNI_FALSE);
	jcpy(e, name, nm, sizeof nm); jcpy(e, meth, me, sizeof me);
	if (obj) {
		jclass c = (*e)->GetObjectClass(e, obj);
		mid = me[0] ? (*e)->GetMethodID(e, c, me, "([Ljava/lang/String;)V") : NULL;
		(*e)->DeleteLocalRef(e, c);
		if (exc(e) || !mid) { LOG("app function %s: no method %s(String[])", nm, me); return JNI_FALSE; }
	}
	LOCK;
	for (int i = 0; i < NFUN; i++) if (!strcmp(s->fun[i].name, nm) || (slot < 0 && !s->fun[i].obj)) slot = i;
	if (slot >= 0) {
		setref(e, &s->fun[slot].obj, obj);
		s->fun[slot].mid = mid;
		snprintf(s->fun[slot].name, sizeof s->fun[slot].name, "%s", obj ? nm : "");
	}
	UNLOCK;
	return slot >= 0 || !obj ? JNI_TRUE : JNI_FALSE;
}
FN(jboolean, instanceRegisterSystemInfo)(JNIEnv *e, jobject o, jint id, jstring path, jstring value) {
	char p[128], v[128];
	INST(JNI_FALSE);
	jcpy(e, path, p, sizeof p); jcpy(e, value, v, sizeof v);
	LOCK; if (!strcmp(p, "has-front-camera")) s->frontcam = !strcmp(v, "true"); UNLOCK;
	return path && value ? JNI_TRUE : JNI_FALSE;
}
FN(void, instanceRegisterDownloadManager)(JNIEnv *e, jobject o, jint id, jobject m, jstring sess) { INST(); LOCK; setref(e, &s->dlman, m); UNLOCK; }
/* Download reports come from the download task's own thread: they only record. */
static void dlset(int id, int state, long add, long total) {
	LOCK;
	dlrec *d = dl(id);
	if (d && d->state < FINISHED) {
		if (state >= 0) d->state = state;
		if (add > 0) d->bytes += add;
		if (total > d->bytes) d->bytes = total;
	}
	UNLOCK;
}
FN(void, instanceSendDataToDownloadManager)(JNIEnv *e, jobject o, jint id, jint d, jbyteArray data, jint len) { dlset(d, -1, data ? len : 0, 0); }
FN(void, instanceNotifyStartedDownload)(JNIEnv *e, jobject o, jint id, jint d, jint len) { dlset(d, STARTED, 0, 0); }
FN(void, instanceNotifyProgressDownload)(JNIEnv *e, jobject o, jint id, jint d, jint n) {}
FN(void, instanceNotifyFailedDownload)(JNIEnv *e, jobject o, jint id, jint d, jint code) { if (d > 0) LOG("download %d failed (%d)", d, code); dlset(d, DLFAILED, 0, 0); }
FN(void, instanceNotifyFinishedDownload)(JNIEnv *e, jobject o, jint id, jint d, jint len) { dlset(d, FINISHED, 0, len); }
FN(void, instanceNotifyCanceledDownload)(JNIEnv *e, jobject o, jint id, jint d, jint t) { dlset(d, DLFAILED, 0, 0); }
FN(void, instanceNotifyHardwareIDs)(JNIEnv *e, jobject o, jint id, jstring hw, jstring raw) {}
FN(void, instanceNotifyCachedFileContent)(JNIEnv *e, jobject o, jint id, jstring content) {}
