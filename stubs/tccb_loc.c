/*
 * Stand-in for the app's native ad-block library (libtccb_loc.so). The real one wraps adblock-rust,
 * which no reachable registry serves. This small replacement parses adblock-style filter lines for
 * real and answers Loc's three JNI calls:
 *   - "!" and "[...]" comment lines and "##" / "#@#" element-hiding lines are skipped;
 *   - "||host^" (the host or any subdomain), "|" start and end anchors, "^" separator, "*" wildcard,
 *     plain substrings; "@@" exceptions win over blocks;
 *   - options after "$": third-party / ~third-party and the resource types script, image,
 *     stylesheet, font, document, other (and their "~" negations). A rule with any other option
 *     is skipped rather than applied more widely than written.
 * Matching ignores case. First- and third-party compare the last two labels of the two hosts.
 */
#include <jni.h>
#include <ctype.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum { DOCUMENT = 1, STYLESHEET = 2, IMAGE = 4, SCRIPT = 8, FONT = 16, OTHER = 32 };

typedef struct {
    char *mau;          /* pattern, lower case, without anchors */
    int neoMien;        /* "||" */
    int neoDau, neoCuoi;/* "|" at start / end */
    int ngoaiLe;        /* "@@" */
    int benThu3;        /* -1 either, 1 third-party only, 0 first-party only */
    unsigned loaiBat;   /* types named (0: every type) */
    unsigned loaiTat;   /* types negated with "~" */
} Luat;

typedef struct { Luat *ds; size_t so, cho; } BoLoc;

static unsigned loaiTuTen(const char *t, size_t n) {
    static const char *ten[] = { "document", "stylesheet", "image", "script", "font", "other" };
    for (int i = 0; i < 6; i++)
        if (strlen(ten[i]) == n && strncmp(ten[i], t, n) == 0) return 1u << i;
    return 0;
}

/* Reads the options after "$"; 0 when one is not understood. */
static int docTuyChon(Luat *l, const char *s, size_t n) {
    size_t i = 0;
    while (i < n) {
        size_t j = i;
        while (j < n && s[j] != ',') j++;
        const char *t = s + i; size_t d = j - i;
        int phu = d > 0 && t[0] == '~';
        if (phu) { t++; d--; }
        if (d == 11 && strncmp(t, "third-party", 11) == 0) l->benThu3 = phu ? 0 : 1;
        else {
            unsigned b = loaiTuTen(t, d);
            if (!b) return 0;
            if (phu) l->loaiTat |= b; else l->loaiBat |= b;
        }
        i = j + 1;
    }
    return 1;
}

static void themLuat(BoLoc *b, const char *dong, size_t n) {
    while (n && isspace((unsigned char)dong[n - 1])) n--;
    while (n && isspace((unsigned char)*dong)) { dong++; n--; }
    if (!n || dong[0] == '!' || dong[0] == '[') return;
    for (size_t i = 0; i + 1 < n; i++)
        if (dong[i] == '#' && (dong[i + 1] == '#' || dong[i + 1] == '@' || dong[i + 1] == '?')) return;
    Luat l = { 0 };
    l.benThu3 = -1;
    if (n >= 2 && dong[0] == '@' && dong[1] == '@') { l.ngoaiLe = 1; dong += 2; n -= 2; }
    const char *dola = memchr(dong, '$', n);
    if (dola) {
        if (!docTuyChon(&l, dola + 1, n - (size_t)(dola + 1 - dong))) return;
        n = (size_t)(dola - dong);
    }
    if (n >= 2 && dong[0] == '|' && dong[1] == '|') { l.neoMien = 1; dong += 2; n -= 2; }
    else if (n >= 1 && dong[0] == '|') { l.neoDau = 1; dong++; n--; }
    if (n >= 1 && dong[n - 1] == '|') { l.neoCuoi = 1; n--; }
    if (!n) return;
    l.mau = malloc(n + 1);
    if (!l.mau) return;
    for (size_t i = 0; i < n; i++) l.mau[i] = (char)tolower((unsigned char)dong[i]);
    l.mau[n] = 0;
    if (b->so == b->cho) {
        size_t moi = b->cho ? b->cho * 2 : 64;
        Luat *ds = realloc(b->ds, moi * sizeof(Luat));
        if (!ds) { free(l.mau); return; }
        b->ds = ds; b->cho = moi;
    }
    b->ds[b->so++] = l;
}

static int laNgan(char c) {
    return c == 0 || !(isalnum((unsigned char)c) || c == '_' || c == '-' || c == '.' || c == '%');
}

/* Pattern p against s from here on; with neoCuoi the match must reach the end. */
static int khop(const char *p, const char *s, int neoCuoi) {
    for (;;) {
        if (!*p) return !neoCuoi || !*s;
        if (*p == '*') {
            for (const char *k = s;; k++) {
                if (khop(p + 1, k, neoCuoi)) return 1;
                if (!*k) return 0;
            }
        }
        if (*p == '^') {
            if (!*s) { p++; continue; }
            if (!laNgan(*s)) return 0;
        } else if (*p != *s) return 0;
        p++; s++;
    }
}

/* Start and end of the host in a lower-case URL. */
static void timMay(const char *u, const char **dau, const char **cuoi) {
    const char *k = strstr(u, "://");
    const char *d = k ? k + 3 : u;
    const char *at = d;
    while (*at && !strchr("/?#", *at)) at++;
    for (const char *x = d; x < at; x++) if (*x == '@') d = x + 1;
    const char *c = d;
    while (c < at && *c != ':') c++;
    *dau = d; *cuoi = c;
}

static int khopUrl(const Luat *l, const char *u) {
    if (l->neoDau) return khop(l->mau, u, l->neoCuoi);
    if (l->neoMien) {
        const char *d, *c;
        timMay(u, &d, &c);
        for (const char *x = d; x < c; x++)
            if ((x == d || x[-1] == '.') && khop(l->mau, x, l->neoCuoi)) return 1;
        return 0;
    }
    for (const char *x = u;; x++) {
        if (khop(l->mau, x, l->neoCuoi)) return 1;
        if (!*x) return 0;
    }
}

/* The last two labels of the host of a lower-case URL, as [*dau, *cuoi). */
static void mienGoc(const char *u, const char **dau, const char **cuoi) {
    const char *d, *c;
    timMay(u, &d, &c);
    int cham = 0;
    const char *x = c;
    while (x > d) {
        if (x[-1] == '.' && ++cham == 2) break;
        x--;
    }
    *dau = x; *cuoi = c;
}

static char *chuThuong(JNIEnv *env, jstring j) {
    const char *s = (*env)->GetStringUTFChars(env, j, NULL);
    if (!s) return NULL;
    char *r = strdup(s);
    (*env)->ReleaseStringUTFChars(env, j, s);
    if (r) for (char *x = r; *x; x++) *x = (char)tolower((unsigned char)*x);
    return r;
}

JNIEXPORT jlong JNICALL Java_com_tcc_browser_Loc_nativeNew(JNIEnv *env, jobject self, jstring luat) {
    (void)self;
    BoLoc *b = calloc(1, sizeof(BoLoc));
    const char *s = b ? (*env)->GetStringUTFChars(env, luat, NULL) : NULL;
    if (!s) { free(b); return 0; }
    for (const char *d = s; *d;) {
        const char *c = strchr(d, '\n');
        size_t n = c ? (size_t)(c - d) : strlen(d);
        themLuat(b, d, n);
        d += n + (c ? 1 : 0);
    }
    (*env)->ReleaseStringUTFChars(env, luat, s);
    return (jlong)(intptr_t)b;
}

JNIEXPORT jboolean JNICALL Java_com_tcc_browser_Loc_nativeCheck(JNIEnv *env, jobject self, jlong conTro,
        jstring diaChi, jstring nguon, jstring loai) {
    (void)self;
    BoLoc *b = (BoLoc *)(intptr_t)conTro;
    char *u = chuThuong(env, diaChi), *n = chuThuong(env, nguon), *t = chuThuong(env, loai);
    int chan = 0;
    if (b && u && n && t) {
        unsigned kieu = loaiTuTen(t, strlen(t));
        if (!kieu) kieu = OTHER;
        const char *a1, *a2, *b1, *b2;
        mienGoc(u, &a1, &a2); mienGoc(n, &b1, &b2);
        int thu3 = (a2 - a1) != (b2 - b1) || strncmp(a1, b1, (size_t)(a2 - a1)) != 0;
        for (size_t i = 0; i < b->so; i++) {
            const Luat *l = &b->ds[i];
            if (chan && !l->ngoaiLe) continue;   /* already blocked: only an exception matters */
            if (l->loaiBat && !(l->loaiBat & kieu)) continue;
            if (l->loaiTat & kieu) continue;
            if (l->benThu3 >= 0 && l->benThu3 != thu3) continue;
            if (!khopUrl(l, u)) continue;
            if (l->ngoaiLe) { chan = -1; break; }
            chan = 1;
        }
    }
    free(u); free(n); free(t);
    return chan > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_tcc_browser_Loc_nativeFree(JNIEnv *env, jobject self, jlong conTro) {
    (void)env; (void)self;
    BoLoc *b = (BoLoc *)(intptr_t)conTro;
    if (!b) return;
    for (size_t i = 0; i < b->so; i++) free(b->ds[i].mau);
    free(b->ds);
    free(b);
}
