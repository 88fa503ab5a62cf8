/*
 * Stand-in for libMapEngine.so, the native map engine behind com.fenvalio.maps.AndroidJni.
 * The real library is a vector/raster map renderer that can't be had here. This file keeps only
 * the state the Java callers read back (centre, scale, rotation, tilt, pending drag offset and
 * pinch scale, label/tile/Web-Mercator flags, map types and layer visibility, view size and
 * density). It draws nothing but one plain colour: DrawMap fills the bitmap handed over by
 * initcallback/OnSizeChange, and the GL calls draw nothing.
 *
 * Only the natives the Java code calls are exported, all under JNI's long names (several are
 * overloaded). After every change of the view state it calls the static
 * com.fenvalio.maps.mapCallbackNDK.invalideSreen(). Animated calls apply their change at once,
 * start the Java animation timer (StartTimer) and report the end on its first tick
 * (MapProcessAnimate -> StopTimer(type), type bits 1 = zoom, 2 = move).
 *
 * Projection: x = longitude, y = latitude (or its Web Mercator ordinate when that flag is on),
 * 256 * 2^(scale+1) / 360 * density pixels per degree (scale s shows the ground of tile zoom
 * s+1: part 001 hands the zoom less one), centre at (w/2, h/2), screen y down; a positive
 * rotation turns the map counter-clockwise on screen. On screen the pinch scale (about its point)
 * and then the drag offset are applied on top.
 *
 * Map types and layers come from a layer list in the format of the layer service: at
 * InitMapEngine from maplayer.xml in the folder given as its second argument (the map's cache
 * folder, where the map copies its asset), and when the Java side first asks for the types in an
 * engine run, from the services' list: the engine asks the callback for it (DownLoadMapLayer), and
 * the Java side hands its bytes to SaveMapLayer. Each list read replaces the one kept. The name,
 * type and layers attributes of each MapType element are kept for the rest of the process, the
 * types in order of type id (the index the Java side converts to and from). Until a list has been
 * read only the type ids of MapView.TMapType (1 image, 2 vector, 3 terrain) are known, with empty
 * names and no layers, so the map type set at start holds.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MIN_SCALE 1
#define MAX_SCALE 18
#define MAXTYPES 8
#define MAXLAYERS 8
#define NAMELEN 64
#define LAND_COLOUR ((jint)0xFFF2EFE9)
#define EARTH_R 6378137.0
#define EQUATOR_M (2.0 * M_PI * EARTH_R) /* 40075016.686 m */
#define MERC_LAT 85.0511287798
#define ANIM_ZOOM 1
#define ANIM_MOVE 2

/* Map types by index (sorted by type id): id, name and layer names, from the layer list. */
typedef struct { int id; char name[NAMELEN]; int nlayers; char layers[MAXLAYERS][NAMELEN]; } maptype_t;
static maptype_t TYPES[MAXTYPES] = { { 1 }, { 2 }, { 3 } };
static int NTYPES = 3;
static int g_layreq;            /* the layer list was asked for in this engine run */
static int keep_layers(const char *xml);

typedef struct {
    double lng, lat;        /* centre, degrees */
    int scale;              /* MIN_SCALE..MAX_SCALE */
    float rot, tilt;        /* rotation [0,360), look-down angle [0,90] */
    double offx, offy;      /* pending drag offset, screen pixels */
    double zs; int zx, zy;  /* pending pinch scale about screen point (zx,zy); 1 = none */
    int w, h;               /* view size */
    float density;
    int icon;               /* POI icon size */
    int label, tile, merc;  /* show labels, draw raster tiles, Web Mercator */
    int type;               /* map type index */
    unsigned char hide[MAXTYPES][MAXLAYERS]; /* hidden layers; all are shown at first */
} view_t;

/* Defaults match MapSettingsShareData's (116.40, 39.90, scale 12, vector map: index 1). */
#define DEFAULTS { .lng = 116.40, .lat = 39.90, .scale = 12, .zs = 1.0, .density = 1.0f, \
                   .label = 1, .type = 1 }
static const view_t DEF = DEFAULTS;
static view_t V = DEFAULTS;
static pthread_mutex_t M = PTHREAD_MUTEX_INITIALIZER;
static jobject g_cb, g_bmp;     /* global refs: callback object, 001's RGB_565 bitmap */
static jclass g_cbcls;          /* global ref: com.fenvalio.maps.mapCallbackNDK */
static jlong g_tex;             /* last texture handle given out */
static int g_anim;              /* type bits of the animation whose end is not yet reported */

#define LOCK() pthread_mutex_lock(&M)
#define UNLOCK() pthread_mutex_unlock(&M)
/* Every setter runs between BEGIN and END; END calls invalideSreen when the view state changed.
 * The snapshot is a byte copy, padding included, so the byte compare sees only field changes. */
#define BEGIN view_t old_; LOCK(); memcpy(&old_, &V, sizeof V)
#define END do { int ch_ = memcmp(&old_, &V, sizeof V) != 0; UNLOCK(); if (ch_) invalidate(env); } while (0)
#define J(ret, name) JNIEXPORT ret JNICALL Java_com_fenvalio_maps_AndroidJni_##name(JNIEnv *env, jclass cls

/* ---------- Java side ---------- */

static int clear_exc(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

static void invalidate(JNIEnv *env)
{
    jclass c;
    LOCK(); c = g_cbcls ? (*env)->NewLocalRef(env, g_cbcls) : NULL; UNLOCK();
    if (!c) {
        /* FindClass inside a native call resolves through AndroidJni's class loader. */
        c = (*env)->FindClass(env, "com/fenvalio/maps/mapCallbackNDK");
        if (clear_exc(env) || !c) return;
        LOCK();
        if (!g_cbcls) g_cbcls = (*env)->NewGlobalRef(env, c);
        UNLOCK();
    }
    jmethodID m = (*env)->GetStaticMethodID(env, c, "invalideSreen", "()V");
    if (!clear_exc(env) && m) {
        (*env)->CallStaticVoidMethod(env, c, m);
        clear_exc(env);
    }
    (*env)->DeleteLocalRef(env, c);
}

/* Calls a void (or, by its signature, int) method of the callback object. Returns 1 if it ran
 * without throwing. */
static int cb_call(JNIEnv *env, const char *name, const char *sig, const jvalue *args)
{
    int ok = 0;
    jobject cb;
    LOCK(); cb = g_cb ? (*env)->NewLocalRef(env, g_cb) : NULL; UNLOCK();
    if (!cb) return 0;
    jclass c = (*env)->GetObjectClass(env, cb);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    if (!clear_exc(env) && m) {
        if (sig[strlen(sig) - 1] == 'I') (*env)->CallIntMethodA(env, cb, m, args);
        else (*env)->CallVoidMethodA(env, cb, m, args);
        ok = !clear_exc(env);
    }
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, cb);
    return ok;
}

/* Reports the end of a pending animation through StopTimer(type). Returns the type bits. */
static int anim_finish(JNIEnv *env)
{
    int t;
    LOCK(); t = g_anim; g_anim = 0; UNLOCK();
    if (t) {
        jvalue a; a.i = t;
        cb_call(env, "StopTimer", "(I)V", &a);
    }
    return t;
}

/* An animation "runs" until the Java timer's first tick (MapProcessAnimate). If the timer can't
 * be started (no such method, no Looper on this thread), the end is reported at once. */
static void anim_start(JNIEnv *env, int type)
{
    int was;
    LOCK(); was = g_anim; g_anim |= type; UNLOCK();
    if (!was && !cb_call(env, "StartTimer", "()V", NULL))
        anim_finish(env);
}

static void set_ref(JNIEnv *env, jobject *slot, jobject obj)
{
    jobject old;
    LOCK(); old = *slot; *slot = obj ? (*env)->NewGlobalRef(env, obj) : NULL; UNLOCK();
    if (old) (*env)->DeleteGlobalRef(env, old);
}

/* ---------- projection (callers hold the lock) ---------- */

static double ppd(const view_t *v, int scale) { return 256.0 * ldexp(1.0, scale + 1) / 360.0 * v->density; }
static double cx(const view_t *v) { return (double)(v->w / 2); }
static double cy(const view_t *v) { return (double)(v->h / 2); }
static double clampd(double x, double lo, double hi) { return x < lo ? lo : x > hi ? hi : x; }
static int clampi(int x, int lo, int hi) { return x < lo ? lo : x > hi ? hi : x; }

static double proj_y(const view_t *v, double lat)
{
    if (!v->merc) return lat;
    lat = clampd(lat, -MERC_LAT, MERC_LAT);
    return log(tan(M_PI / 4 + lat * M_PI / 360)) * 180 / M_PI;
}

static double unproj_y(const view_t *v, double y)
{
    return v->merc ? (2 * atan(exp(y * M_PI / 180)) - M_PI / 2) * 180 / M_PI : y;
}

static void fix(view_t *v)
{
    double lim = v->merc ? MERC_LAT : 90;
    if (!isfinite(v->lng)) v->lng = DEF.lng;
    if (!isfinite(v->lat)) v->lat = DEF.lat;
    v->lng = clampd(v->lng, -180, 180);
    v->lat = clampd(v->lat, -lim, lim);
}

/* Map -> screen without the pending pinch scale and drag offset. */
static void g2s(const view_t *v, double lng, double lat, double *x, double *y)
{
    double k = ppd(v, v->scale), a = v->rot * M_PI / 180, c = cos(a), s = sin(a);
    double e = (lng - v->lng) * k, so = (proj_y(v, v->lat) - proj_y(v, lat)) * k;
    *x = cx(v) + e * c + so * s;
    *y = cy(v) - e * s + so * c;
}

static void s2g(const view_t *v, double x, double y, double *lng, double *lat)
{
    double k = ppd(v, v->scale), a = v->rot * M_PI / 180, c = cos(a), s = sin(a);
    double vx = x - cx(v), vy = y - cy(v);
    double e = vx * c - vy * s, so = vx * s + vy * c;
    *lng = v->lng + e / k;
    *lat = unproj_y(v, proj_y(v, v->lat) - so / k);
}

/* Moves the centre so that map point (lng,lat) shows at screen point (x,y). */
static void put_at(view_t *v, double lng, double lat, double x, double y)
{
    v->lng = lng; v->lat = lat;
    s2g(v, 2 * cx(v) - x, 2 * cy(v) - y, &lng, &lat);
    v->lng = lng; v->lat = lat;
    fix(v);
}

/* Changes the scale keeping the map point under screen point (x,y) in place. */
static void zoom_about(view_t *v, double x, double y, int scale)
{
    double lng, lat;
    s2g(v, x, y, &lng, &lat);
    v->scale = clampi(scale, MIN_SCALE, MAX_SCALE);
    put_at(v, lng, lat, x, y);
}

static void set_center(view_t *v, double lng, double lat) { v->lng = lng; v->lat = lat; fix(v); }

static void set_size(view_t *v, int w, int h) { if (w > 0 && h > 0) { v->w = w; v->h = h; } }

static float norm_angle(float a)
{
    if (!isfinite(a)) return 0;
    a = fmodf(a, 360.0f);
    return a < 0 ? a + 360.0f : a;
}

/* ---------- lifecycle ---------- */

J(jint, InitMapEngine__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2II),
  jstring data, jstring mpk, jstring alg, jint w, jint h)
{
    /* the layer list the map keeps in its cache folder (mpk), if there is one */
    const char *dir = mpk ? (*env)->GetStringUTFChars(env, mpk, NULL) : NULL;
    if (dir) {
        char path[1024];
        size_t dl = strlen(dir);
        snprintf(path, sizeof path, "%s%smaplayer.xml", dir, dl && dir[dl - 1] == '/' ? "" : "/");
        (*env)->ReleaseStringUTFChars(env, mpk, dir);
        FILE *f = fopen(path, "rb");
        if (f) {
            char *xml = NULL;
            long len = fseek(f, 0, SEEK_END) == 0 ? ftell(f) : -1;
            if (len >= 0 && fseek(f, 0, SEEK_SET) == 0 && (xml = malloc(len + 1))) {
                xml[fread(xml, 1, len, f)] = 0;
                keep_layers(xml);
                free(xml);
            }
            fclose(f);
        }
    }
    BEGIN; set_size(&V, w, h); END;
    return 1;
}

J(void, UnInitMapEngine__))
{
    set_ref(env, &g_cb, NULL);
    set_ref(env, &g_bmp, NULL);
    LOCK(); V = DEF; g_anim = 0; g_layreq = 0; UNLOCK();
}

J(jint, initcallback__Ljava_lang_Object_2Landroid_graphics_Bitmap_2), jobject cb, jobject bmp)
{
    /* an animation left pending on the previous callback's timer never ends: drop it */
    LOCK(); g_anim = 0; UNLOCK();
    set_ref(env, &g_cb, cb);
    set_ref(env, &g_bmp, bmp);
    return 1;
}

J(void, SetScreenScale__F), jfloat f) { BEGIN; if (f > 0 && isfinite(f)) V.density = f; END; }
J(jint, SetPoiIconSize__I), jint size) { LOCK(); V.icon = size; UNLOCK(); return 1; }
J(void, TestMapHeader__)) { }
J(void, SetOfflineMap__)) { }
J(void, SetOfflineMap__Ljava_lang_String_2_3Ljava_lang_String_2), jstring path, jobjectArray maps) { }
J(void, RefreshOfflineMap__)) { }

J(void, OnSizeChange__IILandroid_graphics_Bitmap_2), jint w, jint h, jobject bmp)
{
    set_ref(env, &g_bmp, bmp);
    BEGIN; set_size(&V, w, h); END;
}

J(void, OnSizeChange__IILandroid_graphics_Bitmap_2Z), jint w, jint h, jobject bmp, jboolean land)
{
    if (bmp) set_ref(env, &g_bmp, bmp);
    BEGIN; set_size(&V, w, h); END;
}

J(void, ResizeGLScene__II), jint w, jint h) { BEGIN; set_size(&V, w, h); END; }

/* ---------- drawing: one plain colour, or nothing ---------- */

J(jint, DrawMap__))
{
    jobject bmp;
    int done = 0;
    LOCK(); bmp = g_bmp ? (*env)->NewLocalRef(env, g_bmp) : NULL; UNLOCK();
    if (!bmp) return 0;
    jclass c = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, c, "eraseColor", "(I)V");
    if (!clear_exc(env) && m) {
        (*env)->CallVoidMethod(env, bmp, m, LAND_COLOUR);
        done = !clear_exc(env); /* e.g. a recycled bitmap */
    }
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, bmp);
    return done;
}

J(jint, DrawBegin__)) { return 0; }
J(jint, CombineDownloadData__I_3B), jint type, jbyteArray data) { return 0; }
J(jint, CombineMapTitle___3BIIII), jbyteArray data, jint x, jint y, jint w, jint h) { return 0; }
J(jint, FlushLableTexture__Landroid_graphics_Bitmap_2IIII), jobject b, jint x, jint y, jint w, jint h) { return 0; }

J(jlong, CreateTexture__Landroid_graphics_Bitmap_2), jobject bmp)
{
    jlong t;
    if (!bmp) return 0;
    LOCK(); t = ++g_tex; UNLOCK();
    return t;
}

J(void, DrawTexture__JIIIIF), jlong img, jint x, jint y, jint r, jint f, jfloat a) { }
J(void, ReleaseTexture__J), jlong img) { }
J(void, OpenglPolyline___3IIIIII), jintArray pt, jint n, jint r, jint g, jint b, jint w) { }
J(void, OpenglPolygon___3IIIII), jintArray pt, jint n, jint r, jint g, jint b) { }

/* ---------- view state ---------- */

J(jint, SetMapCenter__FF), jfloat x, jfloat y) { BEGIN; set_center(&V, x, y); END; return 1; }
J(jint, SetMapCenter__FFZ), jfloat x, jfloat y, jboolean an) { BEGIN; set_center(&V, x, y); END; return 1; }

J(void, GetMapCenter___3F), jfloatArray out)
{
    jfloat c[2];
    if (!out || (*env)->GetArrayLength(env, out) < 2) return;
    LOCK(); c[0] = (jfloat)V.lng; c[1] = (jfloat)V.lat; UNLOCK();
    (*env)->SetFloatArrayRegion(env, out, 0, 2, c);
}

J(jint, SetMapScale__I), jint s) { BEGIN; V.scale = clampi(s, MIN_SCALE, MAX_SCALE); END; return 1; }
J(jint, SetMapScale__IZ), jint s, jboolean an) { BEGIN; V.scale = clampi(s, MIN_SCALE, MAX_SCALE); END; return 1; }
J(jint, GetMapScale__)) { int s; LOCK(); s = V.scale; UNLOCK(); return s; }
J(jint, GetMapMaxScale__)) { return MAX_SCALE; }
J(jint, GetMapMinScale__)) { return MIN_SCALE; }

J(jint, SetMapRotate__F), jfloat a) { BEGIN; V.rot = norm_angle(a); END; return 1; }
J(void, SetMapRotate__FZ), jfloat a, jboolean an) { BEGIN; V.rot = norm_angle(a); END; }
J(jfloat, GetMapRotate__)) { float a; LOCK(); a = V.rot; UNLOCK(); return a; }

J(void, SetMapLookDownAngle__FZ), jfloat a, jboolean an)
{
    BEGIN; V.tilt = isfinite(a) ? (float)clampd(a, 0, 90) : 0; END;
}
J(jfloat, GetMapLookDownAngle__)) { float a; LOCK(); a = V.tilt; UNLOCK(); return a; }

/* Recentres on screen point (x,y) (001: pan and tap). */
J(jint, MoveMap__II), jint x, jint y)
{
    double lng, lat;
    BEGIN; s2g(&V, x, y, &lng, &lat); set_center(&V, lng, lat); END;
    return 1;
}

J(void, SetShowLable__Z), jboolean b) { BEGIN; V.label = b != 0; END; }
J(jboolean, GetShowLable__)) { int b; LOCK(); b = V.label; UNLOCK(); return b ? JNI_TRUE : JNI_FALSE; }

/* Both conversions take any number of (x,y) pairs the two arrays have room for. */
J(void, MapToScreen___3F_3I), jfloatArray in, jintArray out)
{
    if (!in || !out) return;
    jsize n = (*env)->GetArrayLength(env, in), m = (*env)->GetArrayLength(env, out);
    n = (n < m ? n : m) & ~1;
    for (jsize i = 0; i < n; i += 2) {
        jfloat g[2]; jint s[2]; double x, y;
        (*env)->GetFloatArrayRegion(env, in, i, 2, g);
        LOCK();
        g2s(&V, g[0], g[1], &x, &y);
        x = V.zx + V.zs * (x - V.zx) + V.offx;
        y = V.zy + V.zs * (y - V.zy) + V.offy;
        UNLOCK();
        s[0] = isfinite(x) ? (jint)lround(clampd(x, -2e9, 2e9)) : 0;
        s[1] = isfinite(y) ? (jint)lround(clampd(y, -2e9, 2e9)) : 0;
        (*env)->SetIntArrayRegion(env, out, i, 2, s);
    }
}

J(void, ScreenToMap___3I_3F), jintArray in, jfloatArray out)
{
    if (!in || !out) return;
    jsize n = (*env)->GetArrayLength(env, in), m = (*env)->GetArrayLength(env, out);
    n = (n < m ? n : m) & ~1;
    for (jsize i = 0; i < n; i += 2) {
        jint s[2]; jfloat g[2]; double lng, lat;
        (*env)->GetIntArrayRegion(env, in, i, 2, s);
        LOCK();
        s2g(&V, V.zx + (s[0] - V.offx - V.zx) / V.zs, V.zy + (s[1] - V.offy - V.zy) / V.zs, &lng, &lat);
        UNLOCK();
        g[0] = (jfloat)lng; g[1] = (jfloat)lat;
        (*env)->SetFloatArrayRegion(env, out, i, 2, g);
    }
}

/* Great-circle (haversine) distance; arguments are lng1, lat1, lng2, lat2. */
J(jfloat, getDistanceMeters__FFFF), jfloat x1, jfloat y1, jfloat x2, jfloat y2)
{
    double p1 = y1 * M_PI / 180, p2 = y2 * M_PI / 180;
    double dp = p2 - p1, dl = (x2 - x1) * M_PI / 180;
    double h = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2);
    return (jfloat)(2 * EARTH_R * asin(sqrt(clampd(h, 0, 1))));
}

/* Pixels for a length along the equator at the current scale. */
J(jfloat, metersToEquatorPixels__F), jfloat m)
{
    double k;
    LOCK(); k = ppd(&V, V.scale); UNLOCK();
    return (jfloat)(m / (EQUATOR_M / 360.0) * k);
}

/* Shows the box (left, top, right, bottom in degrees) as large as fits the rect (x, y, w, h),
 * centred in it; w/h <= 0 means the whole view. */
J(jint, SetMapViewBound__FFFFIIII), jfloat l, jfloat t, jfloat r, jfloat b, jint x, jint y, jint w, jint h)
{
    if (!isfinite(l) || !isfinite(t) || !isfinite(r) || !isfinite(b)) return 0;
    BEGIN;
    if (w <= 0 || h <= 0) { x = 0; y = 0; w = V.w; h = V.h; }
    double dw = fabs(r - l), dh = fabs(proj_y(&V, t) - proj_y(&V, b));
    int s = MAX_SCALE;
    while (s > MIN_SCALE && (dw * ppd(&V, s) > w || dh * ppd(&V, s) > h)) s--;
    V.scale = s;
    put_at(&V, (l + r) / 2, unproj_y(&V, (proj_y(&V, t) + proj_y(&V, b)) / 2), x + w / 2.0, y + h / 2.0);
    END;
    return 1;
}

/* Drag offsets are screen pixels: the map content moves by (dx, dy). Any finite offset is
 * accepted unchanged. */
J(jint, TestMapOffset___3F), jfloatArray a)
{
    jfloat d[2];
    if (!a || (*env)->GetArrayLength(env, a) < 2) return 0;
    (*env)->GetFloatArrayRegion(env, a, 0, 2, d);
    return isfinite(d[0]) && isfinite(d[1]);
}

J(jint, SetMapOffset__FFZ), jfloat dx, jfloat dy, jboolean chk)
{
    if (!isfinite(dx) || !isfinite(dy)) return 0;
    BEGIN; V.offx = dx; V.offy = dy; END;
    return 1;
}

/* Commits an offset to the centre and clears the pending one. */
J(jint, MoveMapOffset__FFZ), jfloat dx, jfloat dy, jboolean chk)
{
    double lng, lat;
    if (!isfinite(dx) || !isfinite(dy)) return 0;
    BEGIN;
    s2g(&V, cx(&V) - dx, cy(&V) - dy, &lng, &lat);
    set_center(&V, lng, lat);
    V.offx = V.offy = 0;
    END;
    return 1;
}

J(jint, SetZoomScale__IIF), jint x, jint y, jfloat f)
{
    if (!(f > 0) || !isfinite(f)) return 0;
    BEGIN; V.zs = f; V.zx = x; V.zy = y; END;
    return 1;
}

/* ---------- animations: applied at once, end reported on the timer's first tick ---------- */

J(jint, MapMoveAndZoomTo__FFII), jfloat x, jfloat y, jint s, jint times)
{
    BEGIN; set_center(&V, x, y); V.scale = clampi(s, MIN_SCALE, MAX_SCALE); END;
    if (times) anim_start(env, ANIM_ZOOM | ANIM_MOVE);
    return 1;
}

J(jint, MapMoveTo__FFI), jfloat x, jfloat y, jint times)
{
    BEGIN; set_center(&V, x, y); END;
    if (times) anim_start(env, ANIM_MOVE);
    return 1;
}

/* > 0 when the zoom happened; 0 at the scale limit (nothing to animate). */
static jint zoom_step(JNIEnv *env, jint x, jint y, jint times, int step)
{
    int ok;
    BEGIN;
    ok = V.scale + step >= MIN_SCALE && V.scale + step <= MAX_SCALE;
    if (ok) zoom_about(&V, x, y, V.scale + step);
    END;
    if (ok && times) anim_start(env, ANIM_ZOOM);
    return ok;
}

J(jint, MapZoomIn__III), jint x, jint y, jint times) { return zoom_step(env, x, y, times, 1); }
J(jint, MapZoomOut__III), jint x, jint y, jint times) { return zoom_step(env, x, y, times, -1); }

/* The state is already final, so stopping and finishing are the same: report the end now. */
J(jint, MapStopAnimate__I), jint finish) { return anim_finish(env) != 0; }

J(jint, MapProcessAnimate__))
{
    anim_finish(env);
    return 0;
}

/* ---------- map types and layers ---------- */

static jint fill_names(JNIEnv *env, jobjectArray arr, const char *const *names, int n)
{
    if (arr) {
        jsize len = (*env)->GetArrayLength(env, arr);
        for (int i = 0; i < n && i < len; i++) {
            jstring s = (*env)->NewStringUTF(env, names[i]);
            if (!s) { clear_exc(env); break; }
            (*env)->SetObjectArrayElement(env, arr, i, s);
            (*env)->DeleteLocalRef(env, s);
            if (clear_exc(env)) break;
        }
    }
    return n;
}

/* Copies attribute name="..." of the tag [tag, end) into out (n bytes); 0 if it isn't there. */
static int attr(const char *tag, const char *end, const char *name, char *out, size_t n)
{
    char key[16];
    snprintf(key, sizeof key, " %s=\"", name);
    const char *p = strstr(tag, key), *q;
    if (!p || p >= end) return 0;
    p += strlen(key);
    q = memchr(p, '"', end - p);
    if (!q || (size_t)(q - p) >= n) return 0;
    memcpy(out, p, q - p);
    out[q - p] = 0;
    return 1;
}

/* Keeps the map types of the layer list (XML text, UTF-8). Returns the number of types kept. */
static int keep_layers(const char *xml)
{
    maptype_t t[MAXTYPES];
    char id[16], layers[MAXLAYERS * NAMELEN];
    int n = 0;
    for (const char *p = strstr(xml, "<MapType"); p && n < MAXTYPES; p = strstr(p + 1, "<MapType")) {
        const char *end = strchr(p, '>');
        maptype_t m = { 0 };
        if (!end || !attr(p, end, "type", id, sizeof id) || !attr(p, end, "name", m.name, NAMELEN)) continue;
        m.id = atoi(id);
        if (attr(p, end, "layers", layers, sizeof layers))
            for (char *r, *l = strtok_r(layers, ",", &r); l && m.nlayers < MAXLAYERS; l = strtok_r(NULL, ",", &r))
                snprintf(m.layers[m.nlayers++], NAMELEN, "%s", l);
        int i = n++;
        for (; i > 0 && t[i - 1].id > m.id; i--) t[i] = t[i - 1];
        t[i] = m;
    }
    if (n) {
        LOCK(); memcpy(TYPES, t, sizeof t[0] * n); NTYPES = n; UNLOCK();
    }
    return n;
}

J(jint, SaveMapLayer___3B), jbyteArray data)
{
    int n;
    if (!data) return 0;
    jsize len = (*env)->GetArrayLength(env, data);
    char *xml = malloc(len + 1);
    if (!xml) return 0;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)xml);
    xml[len] = 0;
    n = keep_layers(xml);
    free(xml);
    return n;
}

J(jint, GetMapTypeCnt___3Ljava_lang_String_2), jobjectArray arr)
{
    const char *names[MAXTYPES];
    int n, ask;
    LOCK();
    n = NTYPES;
    for (int i = 0; i < n; i++) names[i] = TYPES[i].name;
    ask = !g_layreq;
    g_layreq = 1;
    UNLOCK();
    if (ask) cb_call(env, "DownLoadMapLayer", "()I", NULL);
    return fill_names(env, arr, names, n);
}

J(jint, MapIndex2Type__I), jint i) { return i >= 0 && i < NTYPES ? TYPES[i].id : -1; }

J(jint, SetMapType__IZ), jint i, jboolean an)
{
    if (i < 0 || i >= NTYPES) return 0;
    BEGIN; V.type = i; END;
    return 1;
}

J(jint, GetMapType__)) { int t; LOCK(); t = V.type; UNLOCK(); return t; }

J(jint, GetLayersCnt__I_3Ljava_lang_String_2), jint i, jobjectArray arr)
{
    const char *names[MAXLAYERS];
    if (i < 0 || i >= NTYPES) return 0;
    for (int l = 0; l < TYPES[i].nlayers; l++) names[l] = TYPES[i].layers[l];
    return fill_names(env, arr, names, TYPES[i].nlayers);
}

J(jint, SetLayersShow__III), jint i, jint layer, jint show)
{
    if (i < 0 || i >= NTYPES || layer < 0 || layer >= TYPES[i].nlayers) return 0;
    BEGIN; V.hide[i][layer] = show == 0; END;
    return 1;
}

J(jint, GetLayersShow__II), jint i, jint layer)
{
    int s;
    if (i < 0 || i >= NTYPES || layer < 0 || layer >= TYPES[i].nlayers) return 0;
    LOCK(); s = !V.hide[i][layer]; UNLOCK();
    return s;
}

/* ---------- coordinate system, tiles, cache, navigation ---------- */

J(jboolean, IsWebMercatorCRS__)) { int b; LOCK(); b = V.merc; UNLOCK(); return b ? JNI_TRUE : JNI_FALSE; }

/* Flips between geographic and Web Mercator; returns 1 if now Web Mercator. */
J(jint, ToggleCoordinateSys__))
{
    int b;
    BEGIN; V.merc = !V.merc; fix(&V); b = V.merc; END;
    return b;
}

J(void, SetDrawTile__Z), jboolean b) { BEGIN; V.tile = b != 0; END; }
J(jboolean, GetDrawTile__)) { int b; LOCK(); b = V.tile; UNLOCK(); return b ? JNI_TRUE : JNI_FALSE; }
J(jint, GetCacheSize__)) { return 0; }
J(void, RemoveCache__)) { }
J(jboolean, NaviOnlineIsRun__)) { return JNI_FALSE; }
J(jboolean, GPSFollowIsRun__)) { return JNI_FALSE; }
