/*
 * Stand-in for the plug-in's native library: every native of VSPTAv3, on OpenSSL's libcrypto, with
 * the IDs in memory. Where the plug-in would ask the user, it goes on with OK and the profile password.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <string.h>
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/provider.h>
#include <openssl/rsa.h>
#include <openssl/x509v3.h>

/* The stand-in's failure codes, as GetLastError returns them */
enum { E_NOINIT = 1, E_BADARG, E_NOTFOUND, E_NOMATCH, E_NOPROFILE, E_WEAKPASSWD, E_BADPASSWD, E_NOSELECTION, E_FILE, E_CRYPTO, E_VERIFY };

#define J (*e)->
#define N(t, n) JNIEXPORT t JNICALL Java_VSPTAv3_##n
#define E JNIEnv *e, jobject self
/* A kept value by JNI type: I int, Z boolean, S short, L object; W: no getter */
#define SV(t, v, n) static t v; N(jint, n)(E, t a) { v = a; return 0; }
#define SL(v, n) static jobject v; N(jint, n)(E, jobject a) { return keep(e, &v, a); }
#define G(t, v, n) N(t, n)(E) { return v; }
#define P(t, n) SV(t, n, set_1##n) G(t, n, get_1##n)
#define I(n) P(jint, n)
#define Z(n) P(jboolean, n)
#define S(n) P(jshort, n)
#define L(n) SL(n, set_1##n) G(jobject, n, get_1##n)
#define WI(n) SV(jint, n, set_1##n)
#define WZ(n) SV(jboolean, n, set_1##n)
#define WL(n) SL(n, set_1##n)
#define UI(m, n) m(UIPrefs_1##n)
#define NZUI(m, n) m(NZ_1UIPrefs_1##n)
#define SC(m, n) m(SrchCrit_1##n)
#define PM(m, n) m(ProfMgmt_1##n)

static struct id { EVP_PKEY *k; X509 *c; } *ids;
static int nid, sel = -1, pta, nz, roots, profile;
static jlong lasterr;
static X509_STORE *trust;
static struct pref { char *k; jobject v; struct pref *next; } *prefs;
static char *ring[8];
static unsigned nring;

static int fail(int c) { return lasterr = c; }
static jobject nul(int c) { lasterr = c; return NULL; }

static int keep(JNIEnv *e, jobject *v, jobject a) {
	if (*v) J DeleteGlobalRef(e, *v);
	*v = a ? J NewGlobalRef(e, a) : NULL;
	return 0;
}

/* s as UTF-8, valid for seven more calls */
static char *js(JNIEnv *e, jobject s) {
	char **r = &ring[nring++ % 8];
	jbyteArray b = s ? J CallObjectMethod(e, s, J GetMethodID(e, J GetObjectClass(e, s), "getBytes", "(Ljava/lang/String;)[B"), J NewStringUTF(e, "UTF-8")) : NULL;
	free(*r);
	*r = b ? calloc(J GetArrayLength(e, b) + 1, 1) : NULL;
	if (b) J GetByteArrayRegion(e, b, 0, J GetArrayLength(e, b), (jbyte *)*r);
	return *r;
}

static jobject str(JNIEnv *e, char *s) {
	jobject r = s ? J NewStringUTF(e, s) : NULL;
	OPENSSL_free(s);
	return r;
}

static void append(JNIEnv *e, jobject b, jobject s) {
	if (b) J CallObjectMethod(e, b, J GetMethodID(e, J GetObjectClass(e, b), "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;"), s);
}

static jobject *pref(JNIEnv *e, const char *tag, jobject n, jobject p) {
	struct pref *q;
	char *k, *a = js(e, n), *b = js(e, p);
	asprintf(&k, "%s\n%s\n%s", tag, a ? a : "", b ? b : "");
	for (q = prefs; q && strcmp(q->k, k); q = q->next);
	if (!q) q = calloc(1, sizeof *q), *q = (struct pref) { strdup(k), NULL, prefs }, prefs = q;
	free(k);
	return &q->v;
}

// Properties
I(XEnroll_1ProviderType)
I(XEnroll_1GenKeyFlags)
L(XEnroll_1ProviderName)
L(XEnroll_1HashAlgorithm)
I(XEnroll_1KeySpec)
Z(XEnroll_1DeleteRequestCert)
Z(XEnroll_1WriteCertToCSP)

I(P12Export_1PasswdQuality)
I(P12Export_1PasswdLength)

L(PTA_1CSPName)
S(PTA_1UseDefCertFlag)
L(PTA_1ProtocolName)
L(PTA_1AuthDll)
L(PTA_1ProfileIssFrndlyName)
L(PTA_1ProfileIssUniqueId)
L(PTA_1AffLogoUrl)
WZ(PTA_1EnableCertForCapi)
N(jint, set_1PTA_1AppPreference)(E, jobject n, jobject v) { return keep(e, pref(e, "A", n, NULL), v); }
N(jobject, get_1PTA_1AppPreference)(E, jobject n) { return *pref(e, "A", n, NULL); }

L(CertPref_1CertSerNum)
L(CertPref_1CertIssDN)
L(CertPref_1CertFrndlyName)
L(CertPref_1CertLogoUrl)
L(CertPref_1CertDispString)
L(CertPref_1CertTextureUrl)
Z(CertPref_1MarkAsRenewed)
N(jint, set_1CertPref_1SetPreference)(E, jobject n, jobject v) { return keep(e, pref(e, "C", n, NULL), v); }
N(jobject, get_1CertPref_1GetPreference)(E, jobject n) { return *pref(e, "C", n, NULL); }

PM(I, PasswdQuality)
PM(I, PasswdLength)
PM(I, PasswdTimeOut)
PM(I, PasswdLockOutTries)
PM(I, PasswdUnLockPeriod)
PM(L, ProfileName)
PM(WL, Password)
PM(Z, SaveLocal)
PM(Z, RoamProfile)
PM(I, OpenProfFlags)

SC(L, IssuerDN)
SC(L, SubjectDN)
SC(L, SerNum)
SC(L, Email)
SC(L, ExpDate)
SC(L, EffDate)
SC(S, DateEquality)
SC(Z, Renewed)
SC(S, KeyUsage)
SC(S, KeySize)
SC(L, ExtOID)
SC(L, ExtVal)

UI(I, Language)
UI(L, TitleFont)
UI(L, TextFont)
UI(L, BtnFont)
UI(L, UILogoUrl)
UI(L, NewPasswd_1Title)
UI(L, NewPasswd_1Text)
UI(I, NewPasswd_1OKBtnText)
UI(I, NewPasswd_1CancelBtnText)
UI(L, NewPasswd_1HelpUrl)
UI(L, LgnDlg_1Title)
UI(L, OpenProf_1Title)
UI(L, OpenProf_1Text)
UI(I, OpenProf_1OKBtnText)
UI(I, OpenProf_1CancelBtnText)
UI(L, OpenProf_1HelpUrl)
UI(L, SelID_1Title)
UI(L, SelID_1Text)
UI(I, SelID_1OKBtnText)
UI(I, SelID_1CancelBtnText)
UI(Z, SelID_1ShowDefChkBox)
UI(L, SelID_1ChkBoxText)
UI(L, SelID_1HelpUrl)
UI(L, SgnDlg_1Title)
UI(L, RvwMsg_1Text)
UI(I, RvwMsg_1OKBtnText)
UI(L, RvwMsg_1Title)
UI(I, RvwMsg_1CancelBtnText)
UI(L, RvwMsg_1HelpUrl)
UI(L, IntroDlg_1Title)
UI(L, IntroDlg_1Text)
UI(L, IntroDlg_1HelpUrl)
UI(L, CreateNewProf_1Title)
UI(L, ChangePasswd_1Title)
UI(L, ChangePasswd_1Text)
UI(I, ChangePasswd_1OKBtnText)
UI(I, ChangePasswd_1CancelBtnText)
UI(L, ChangePasswd_1HelpUrl)
UI(L, Timeout_1HelpUrl)
UI(WZ, EnableTopMostWindow)
UI(I, SignTransDlgWidth)
UI(I, SignTransDlgHeight)

S(RoamPrefs_1NumOfSrvrs)
L(RoamPrefs_1RoamingSrvrs)
L(RoamPrefs_1StorageSrvr)
L(RoamPrefs_1ClientInfo)
L(RoamPrefs_1ClientInfoSig)

WL(NZ_1NotarizationServer)
WL(NZ_1HashAlg)
WI(NZ_1DisplayDigitalID)
WL(NZ_1CrlLocation)
WI(NZ_1ValidationPreference)
WL(NZ_1NotarizationDescription)
NZUI(WL, LogoUrl)
NZUI(WL, SelFileTitle)
NZUI(WL, SelFileDescription)
NZUI(WL, SelFileHelpUrl)
NZUI(WL, ProgressTitle)
NZUI(WL, ProgressDescription)
NZUI(WL, ProgressHelpUrl)
NZUI(WL, ReceiptTitle)
NZUI(WL, ReceiptDescription)
NZUI(WL, ReceiptHelpUrl)
NZUI(WL, WizardTitle)

N(jint, set_1NZ_1ApplicationPreference)(E, jobject n, jobject v, jint t, jobject p) { return keep(e, pref(e, "N", n, p), v); }
N(jobject, get_1NZ_1ApplicationPreference)(E, jobject n, jobject p) { return *pref(e, "N", n, p); }

SV(jint, VSImport_KeyExportable, VSImport_1set_1KeyExportable)
G(jint, VSImport_KeyExportable, VSImport_1get_1KeyExportable)
SL(VSImport_ProviderName, VSImport_1set_1ProviderName)
G(jobject, VSImport_ProviderName, VSImport_1get_1ProviderName)

N(jlong, GetLastError)(E) { return lasterr; }

/* IDs */
static void add(EVP_PKEY *k, X509 *c) {
	ids = realloc(ids, ++nid * sizeof *ids);
	ids[nid - 1] = (struct id) { k, c };
}

/* forgets the IDs and the selection */
static void clear(void) {
	while (nid--) EVP_PKEY_free(ids[nid].k), X509_free(ids[nid].c);
	free(ids);
	ids = NULL, nid = 0, sel = -1;
}

static void put(int i, X509 *x) {
	X509_free(ids[i].c);
	X509_up_ref(x);
	ids[i].c = x;
}

/* the ID whose key x matches, or -1 */
static int owner(X509 *x) {
	int i = nid;
	while (--i >= 0 && !X509_check_private_key(x, ids[i].k));
	return i;
}

static X509 *current(void) { return sel < 0 ? NULL : ids[sel].c; }

static char *hexdigest(const void *d, long n, const EVP_MD *md) {
	unsigned char h[EVP_MAX_MD_SIZE];
	unsigned l, i;
	char *s = NULL;
	if (md && EVP_Digest(d, n, h, &l, md, NULL))
		for (s = OPENSSL_malloc(2 * l + 1), i = 0; i < l; i++) sprintf(s + 2 * i, "%02x", h[i]);
	return s;
}

/* with SHA-1, the key ID */
static char *keyid(EVP_PKEY *k, const EVP_MD *md) {
	unsigned char *d = NULL;
	int n = i2d_PUBKEY(k, &d);
	char *s = hexdigest(d, n, md);
	OPENSSL_free(d);
	return s;
}

static const EVP_MD *digest(JNIEnv *e, jobject v) { return EVP_get_digestbyname(v ? js(e, v) : "SHA256"); }

static char *filedigest(JNIEnv *e, const char *p) {
	BIO *f = p ? BIO_new_file(p, "rb") : NULL, *m = BIO_new(BIO_s_mem());
	char b[4096], *s = NULL;
	int n;
	while (f && (n = BIO_read(f, b, sizeof b)) > 0) BIO_write(m, b, n);
	if (f) n = BIO_get_mem_data(m, &s), s = hexdigest(s, n, digest(e, NZ_1HashAlg));
	BIO_free(f);
	BIO_free(m);
	return s;
}

static char *dn(X509_NAME *n) {
	BIO *b = BIO_new(BIO_s_mem());
	char *s;
	X509_NAME_print_ex(b, n, 0, XN_FLAG_RFC2253);
	BIO_write(b, "", 1);
	BIO_get_mem_data(b, &s);
	s = OPENSSL_strdup(s);
	BIO_free(b);
	return s;
}

static char *serial(X509 *x) {
	BIGNUM *b = ASN1_INTEGER_to_BN(X509_get0_serialNumber(x), NULL);
	char *s = BN_bn2hex(b);
	BN_free(b);
	return s;
}

static jobject date(JNIEnv *e, const ASN1_TIME *t) {
	struct tm m;
	jclass c = J FindClass(e, "java/util/Date");
	ASN1_TIME_to_tm(t, &m);
	return J NewObject(e, c, J GetMethodID(e, c, "<init>", "(J)V"), (jlong)timegm(&m) * 1000);
}

/* NULL when s is null or not base64 */
static BIO *unbase64(JNIEnv *e, jobject s) {
	char *t = js(e, s);
	int n = t ? strlen(t) : 0, m;
	unsigned char *o = malloc(n + 1);
	BIO *b = NULL;
	if (t && (m = EVP_DecodeBlock(o, (unsigned char *)t, n)) >= 0)
		BIO_write(b = BIO_new(BIO_s_mem()), o, m - (n > 0 && t[n - 1] == '=') - (n > 1 && t[n - 2] == '='));
	free(o);
	return b;
}

static void *der(JNIEnv *e, jobject s, const ASN1_ITEM *it) {
	BIO *b = unbase64(e, s);
	void *v = b ? ASN1_item_d2i_bio(it, b, NULL) : NULL;
	BIO_free(b);
	return v;
}

static jobject base64(JNIEnv *e, const ASN1_ITEM *it, void *v) {
	unsigned char *d = NULL, *t;
	int n = ASN1_item_i2d(v, &d, it);
	EVP_EncodeBlock(t = OPENSSL_malloc(4 * (n + 2) / 3 + 1), d, n);
	OPENSSL_free(d);
	return str(e, (char *)t);
}

/* comma-separated attr=value; NULL when empty or malformed */
static X509_NAME *name(char *s) {
	X509_NAME *n = X509_NAME_new();
	char *a, *v, *p = NULL;
	for (a = s ? strtok_r(s, ",", &p) : NULL; a; a = strtok_r(NULL, ",", &p))
		if (!(v = strchr(a, '=')) || (*v++ = 0, !X509_NAME_add_entry_by_txt(n, a, MBSTRING_UTF8, (unsigned char *)v, -1, -1, 0))) break;
	if (!a && X509_NAME_entry_count(n)) return n;
	X509_NAME_free(n);
	return NULL;
}

/* Enrolment */
/* adds a new key as an ID; its request for n with extensions x, which are freed; NULL when n or md is */
static X509_REQ *request(X509_NAME *n, STACK_OF(X509_EXTENSION) *x, int bits, const EVP_MD *md) {
	EVP_PKEY *k = n && md ? EVP_RSA_gen(bits) : NULL;
	X509_REQ *r = X509_REQ_new();
	int ok = k && X509_REQ_set_subject_name(r, n) && (!x || X509_REQ_add_extensions(r, x)) && X509_REQ_set_pubkey(r, k) && X509_REQ_sign(r, k, md);
	sk_X509_EXTENSION_pop_free(x, X509_EXTENSION_free);
	X509_NAME_free(n);
	if (ok) return add(k, NULL), r;
	EVP_PKEY_free(k);
	X509_REQ_free(r);
	return NULL;
}

/* the request as base64 DER, or a failure: a bad argument when malformed */
static jobject encoded(JNIEnv *e, X509_NAME *n, STACK_OF(X509_EXTENSION) *x, int bits, int malformed) {
	X509_REQ *r = request(n, x, bits, malformed ? NULL : digest(e, XEnroll_1HashAlgorithm));
	jobject s = r ? base64(e, ASN1_ITEM_rptr(X509_REQ), r) : nul(malformed ? E_BADARG : E_CRYPTO);
	X509_REQ_free(r);
	return s;
}

static const char *provider;
static int nth(OSSL_PROVIDER *p, void *i) {
	if (!(*(int *)i)--) provider = OSSL_PROVIDER_get0_name(p);
	return 1;
}

N(jobject, XEnroll_1enumProviders)(E, jint i, jint flags) {
	provider = NULL;
	OSSL_PROVIDER_do_all(NULL, nth, &i);
	return provider ? J NewStringUTF(e, provider) : nul(E_NOTFOUND);
}

N(jobject, XEnroll_1createPKCS10)(E, jobject d, jobject u) {
	X509_NAME *n = name(js(e, d));
	char *usage = js(e, u);
	unsigned bits = (unsigned)XEnroll_1GenKeyFlags >> 16;
	STACK_OF(X509_EXTENSION) *x = NULL;
	X509_EXTENSION *t = usage && *usage ? X509V3_EXT_conf_nid(NULL, NULL, NID_ext_key_usage, usage) : NULL;
	if (t) X509v3_add_ext(&x, t, -1);
	X509_EXTENSION_free(t);
	return encoded(e, n, x, bits ? bits : 2048, !n || (usage && *usage && !t));
}

N(jint, XEnroll_1acceptPKCS7)(E, jobject s) {
	PKCS7 *p = der(e, s, ASN1_ITEM_rptr(PKCS7));
	STACK_OF(X509) *c = p && PKCS7_type_is_signed(p) ? p->d.sign->cert : NULL;
	int i, j, n = 0;
	for (i = 0; i < sk_X509_num(c); i++)
		if ((j = owner(sk_X509_value(c, i))) >= 0) put(j, sk_X509_value(c, i)), n++;
	PKCS7_free(p);
	return n ? 0 : fail(p ? E_NOMATCH : E_BADARG);
}

N(jint, PTA_1Initialize)(E, jobject version, jint flags) { return pta = 1, 0; }
N(jint, PTA_1Close)(E) { return pta = 0; }

N(jobject, PTA_1CreateCertReq)(E, jobject d, jint u, jint flags, jobject ext) {
	STACK_OF(X509_EXTENSION) *x = NULL;
	X509V3_CTX c = { 0 };
	X509_EXTENSION *t;
	X509_NAME *n;
	ASN1_BIT_STRING *b;
	unsigned char bits[] = { u, u >> 8 };
	char *l, *v;
	int i, m = ext ? J GetArrayLength(e, ext) : 0;
	if (!pta) return nul(E_NOINIT);
	ASN1_BIT_STRING_set(b = ASN1_BIT_STRING_new(), bits, 2);
	if (u) X509V3_add1_i2d(&x, NID_key_usage, b, 1, 0);
	ASN1_BIT_STRING_free(b);
	for (i = 0; i < m && (l = js(e, J GetObjectArrayElement(e, ext, i))) && (v = strchr(l, '=')) && (*v++ = 0, t = X509V3_EXT_nconf(NULL, &c, l, v)); i++)
		X509v3_add_ext(&x, t, -1), X509_EXTENSION_free(t);
	n = name(js(e, d));
	return encoded(e, n, x, 2048, !n || i < m);
}

/* on ID i, or on the ID whose key it matches when i < 0 */
static int install(JNIEnv *e, jobject s, int i) {
	X509 *x = der(e, s, ASN1_ITEM_rptr(X509));
	int r = !pta ? E_NOINIT : !x ? E_BADARG : i >= nid ? E_NOTFOUND : (i < 0 ? (i = owner(x)) < 0 : !X509_check_private_key(x, ids[i].k)) ? E_NOMATCH : 0;
	if (!r) put(i, x);
	X509_free(x);
	return r ? fail(r) : 0;
}

N(jint, PTA_1InstallCert)(E, jobject s) { return install(e, s, -1); }

N(jint, PTA_1InstallKeyPair)(E, jobject s, jobject id) {
	char *want = js(e, id), *k = NULL;
	int i;
	for (i = 0; want && i < nid && (OPENSSL_free(k), strcasecmp(k = keyid(ids[i].k, EVP_sha1()), want)); i++);
	OPENSSL_free(k);
	return install(e, s, want ? i : nid);
}

/* Profile */
static char *password(JNIEnv *e) { return ProfMgmt_1Password ? js(e, ProfMgmt_1Password) : ""; }
static int weak(JNIEnv *e, int length) { return (int)strlen(password(e)) < length; }

N(jint, ProfMgmt_1OpenProfile)(E) {
	char *f = js(e, ProfMgmt_1ProfileName), *nm, *h;
	unsigned char *d;
	long l;
	BIO *b = f ? BIO_new_file(f, "r") : NULL, *m;
	EVP_PKEY *k;
	if (!b && weak(e, ProfMgmt_1PasswdLength)) return fail(E_WEAKPASSWD);
	clear();
	for (profile = 1; profile && b && PEM_read_bio(b, &nm, &h, &d, &l); OPENSSL_free(nm), OPENSSL_free(h), OPENSSL_free(d), BIO_free(m)) {
		m = BIO_new_mem_buf(d, l);
		if (!strcmp(nm, PEM_STRING_X509)) profile = nid && !ids[nid - 1].c && (ids[nid - 1].c = d2i_X509_bio(m, NULL));
		else if ((profile = !!(k = d2i_PKCS8PrivateKey_bio(m, NULL, NULL, password(e))))) add(k, NULL);
	}
	BIO_free(b);
	if (profile) return 0;
	clear();
	return fail(E_BADPASSWD);
}

N(jint, ProfMgmt_1SaveProfile)(E) {
	char *f = js(e, ProfMgmt_1ProfileName);
	BIO *b = profile && f ? BIO_new_file(f, "w") : NULL;
	int i, ok = 1;
	for (i = 0; b && ok && i < nid; i++)
		ok = PEM_write_bio_PKCS8PrivateKey(b, ids[i].k, EVP_aes_256_cbc(), NULL, 0, NULL, password(e)) && (!ids[i].c || PEM_write_bio_X509(b, ids[i].c));
	BIO_free(b);
	return !profile ? fail(E_NOPROFILE) : !b ? fail(E_FILE) : ok ? 0 : fail(E_CRYPTO);
}

N(jint, ProfMgmt_1ChangePassword)(E) {
	return profile && weak(e, ProfMgmt_1PasswdLength) ? fail(E_WEAKPASSWD) : Java_VSPTAv3_ProfMgmt_1SaveProfile(e, self);
}

N(jint, ProfMgmt_1CloseProfile)(E) {
	if (!profile) return fail(E_NOPROFILE);
	clear();
	return profile = 0;
}

/* Selection */
/* want is unset or equals have, which is freed */
static int is(JNIEnv *e, jobject want, char *have, int (*cmp)(const char *, const char *)) {
	int r = !want || (have && !cmp(js(e, want), have));
	OPENSSL_free(have);
	return r;
}

static int named(JNIEnv *e, X509 *x) { return CertPref_1CertSerNum && is(e, CertPref_1CertSerNum, serial(x), strcasecmp); }
static int renewed(JNIEnv *e, X509 *x) { return CertPref_1MarkAsRenewed && named(e, x); }

static int mailed(JNIEnv *e, X509 *x) {
	STACK_OF(OPENSSL_STRING) *m = X509_get1_email(x);
	int i, r = !SrchCrit_1Email;
	for (i = 0; !r && i < sk_OPENSSL_STRING_num(m); i++) r = !strcmp(sk_OPENSSL_STRING_value(m, i), js(e, SrchCrit_1Email));
	X509_email_free(m);
	return r;
}

static int choose(JNIEnv *e) {
	X509 *x;
	unsigned short u = SrchCrit_1KeyUsage;
	if (!pta) return fail(E_NOINIT);
	for (sel = 0; sel < nid; sel++)
		if ((x = ids[sel].c) && is(e, SrchCrit_1IssuerDN, dn(X509_get_issuer_name(x)), strcmp) && is(e, SrchCrit_1SubjectDN, dn(X509_get_subject_name(x)), strcmp)
				&& is(e, SrchCrit_1SerNum, serial(x), strcasecmp) && mailed(e, x) && (X509_get_key_usage(x) & u) == u
				&& (!SrchCrit_1KeySize || EVP_PKEY_get_bits(ids[sel].k) == SrchCrit_1KeySize) && (!SrchCrit_1Renewed || renewed(e, x)))
			return 0;
	sel = -1;
	return fail(E_NOTFOUND);
}

N(jint, PTA_1SelectIDForTrans)(E) { return choose(e); }
N(jint, PTA_1SelectIDForChallenge)(E) { return choose(e); }

#define SEL(t, n, v) N(t, get_1SelectedDigID_1##n)(E) { X509 *x = current(); return x ? v : 0; }
SEL(jobject, IssuerDN, str(e, dn(X509_get_issuer_name(x))))
SEL(jobject, SubjectDN, str(e, dn(X509_get_subject_name(x))))
SEL(jobject, SerNum, str(e, serial(x)))
SEL(jobject, ExpDate, date(e, X509_get0_notAfter(x)))
SEL(jobject, EffDate, date(e, X509_get0_notBefore(x)))
SEL(jshort, KeyUsage, X509_get_key_usage(x))
SEL(jshort, KeySize, EVP_PKEY_get_bits(X509_get0_pubkey(x)))
SEL(jboolean, Renewed, renewed(e, x))
SEL(jobject, PubKeyMD5, str(e, keyid(X509_get0_pubkey(x), EVP_md5())))
SEL(jobject, PubKeySHA1, str(e, keyid(X509_get0_pubkey(x), EVP_sha1())))
#define PREF(n) SEL(jobject, n, named(e, x) ? CertPref_1Cert##n : NULL)
PREF(FrndlyName)
PREF(LogoUrl)
PREF(TextureUrl)

/* signedData by the selected ID over b, which is freed */
static jobject sign(JNIEnv *e, BIO *b) {
	PKCS7 *p = sel < 0 || !b ? NULL : PKCS7_sign(ids[sel].c, ids[sel].k, NULL, b, PKCS7_BINARY);
	jobject s = p ? base64(e, ASN1_ITEM_rptr(PKCS7), p) : nul(sel < 0 ? E_NOSELECTION : !b ? E_BADARG : E_CRYPTO);
	PKCS7_free(p);
	BIO_free(b);
	return s;
}

static BIO *text(JNIEnv *e, jobject s) { return s ? BIO_new_mem_buf(js(e, s), -1) : NULL; }

N(jobject, PTA_1SignChallenge)(E, jobject c, jint flags) { return pta ? sign(e, unbase64(e, c)) : nul(E_NOINIT); }
N(jobject, PTA_1SignTransaction)(E, jobject t, jint flags) { return pta ? sign(e, text(e, t)) : nul(E_NOINIT); }

N(jobject, PTA_1SignRenewal)(E, jint flag) {
	X509_REQ *r = pta && current() ? request(X509_NAME_dup(X509_get_subject_name(current())), NULL, 2048, digest(e, XEnroll_1HashAlgorithm)) : NULL;
	BIO *b = r ? BIO_new(BIO_s_mem()) : NULL;
	if (r) i2d_X509_REQ_bio(b, r), X509_REQ_free(r);
	return r ? sign(e, b) : nul(!pta ? E_NOINIT : !current() ? E_NOSELECTION : E_CRYPTO);
}

/* Import and export */
/* adds q's key and certificate as an ID; the ID, or -1 */
static int pkcs12(PKCS12 *q, const char *p) {
	EVP_PKEY *k = NULL;
	X509 *x = NULL;
	int ok = q && PKCS12_parse(q, p, &k, &x, NULL) && k && x;
	PKCS12_free(q);
	if (ok) return add(k, x), nid - 1;
	EVP_PKEY_free(k);
	X509_free(x);
	return -1;
}

N(jint, VSImport_1Import)(E, jobject s, jobject p, jobject c) {
	PKCS12 *q = der(e, s, ASN1_ITEM_rptr(PKCS12));
	int i = pkcs12(q, js(e, p));
	if (i < 0) return fail(q ? E_BADPASSWD : E_BADARG);
	append(e, c, base64(e, ASN1_ITEM_rptr(X509), ids[i].c));
	return 0;
}

N(jint, P12Import_1ImportP12)(E, jint flags, jobject path, jobject c, jobject k) {
	char *f = js(e, path);
	BIO *b = f ? BIO_new_file(f, "rb") : NULL;
	PKCS12 *q = b ? d2i_PKCS12_bio(b, NULL) : NULL;
	int i = pkcs12(q, password(e));
	BIO_free(b);
	if (i < 0) return fail(q ? E_BADPASSWD : E_FILE);
	append(e, c, str(e, serial(ids[i].c)));
	append(e, k, str(e, keyid(ids[i].k, EVP_sha1())));
	return 0;
}

N(jint, P12Export_1ExportP12)(E, jint x, jint y, jobject path) {
	char *f = js(e, path);
	int r = sel < 0 ? E_NOSELECTION : weak(e, P12Export_1PasswdLength) ? E_WEAKPASSWD : E_CRYPTO;
	PKCS12 *q = r == E_CRYPTO ? PKCS12_create(password(e), NULL, ids[sel].k, ids[sel].c, NULL, 0, 0, 0, 0, 0) : NULL;
	BIO *b = q && f ? BIO_new_file(f, "wb") : NULL;
	if (q) r = b && i2d_PKCS12_bio(b, q) ? 0 : E_FILE;
	BIO_free(b);
	PKCS12_free(q);
	return r ? fail(r) : 0;
}

/* Notarization and root certificates */
static X509_STORE *store(void) { return trust ? trust : (trust = X509_STORE_new()); }

N(jint, NZ_1Initialize)(E) { return nz = 1, 0; }
N(jint, NZ_1Close)(E) { return nz = 0; }
N(jobject, NZ_1NotarizeHash)(E, jobject h, jint type) { return nz ? sign(e, text(e, h)) : nul(E_NOINIT); }

N(jobject, NZ_1NotarizeDocument)(E, jobject out, jint flags, jint source) {
	char l[4096], *h, *f = js(e, out);
	jobject r;
	FILE *o;
	if (!nz) return nul(E_NOINIT);
	puts(NZ_1UIPrefs_1SelFileTitle ? js(e, NZ_1UIPrefs_1SelFileTitle) : "");
	fflush(stdout);
	if (!fgets(l, sizeof l, stdin) || !(h = filedigest(e, strtok(l, "\r\n")))) return nul(E_FILE);
	r = sign(e, BIO_new_mem_buf(h, -1));
	OPENSSL_free(h);
	if (!r || !(o = f ? fopen(f, "w") : NULL)) return r ? nul(E_FILE) : NULL;
	fputs(js(e, r), o);
	fclose(o);
	return r;
}

N(jint, NZ_1VerifyNotarizationRecord)(E, jobject doc, jobject record, jint type, jint hashType) {
	PKCS7 *p = der(e, record, ASN1_ITEM_rptr(PKCS7));
	char *h = filedigest(e, js(e, doc)), *c;
	BIO *o = BIO_new(BIO_s_mem());
	int ok = p && h && PKCS7_verify(p, NULL, store(), NULL, o, 0) == 1 && BIO_get_mem_data(o, &c) == strlen(h) && !memcmp(c, h, strlen(h));
	PKCS7_free(p);
	OPENSSL_free(h);
	BIO_free(o);
	return !nz ? fail(E_NOINIT) : ok ? 0 : fail(E_VERIFY);
}

N(jint, NZ_1AddCertificate)(E, jobject s) {
	X509 *x = der(e, s, ASN1_ITEM_rptr(X509));
	if (nz && x) X509_STORE_add_cert(store(), x);
	X509_free(x);
	return !nz ? fail(E_NOINIT) : !x ? fail(E_BADARG) : 0;
}

N(jint, AddRootCerts_1Initialize)(E) {
	X509_STORE_free(trust);
	trust = NULL;
	return roots = 1, 0;
}

static int system_roots(void) { return !roots ? fail(E_NOINIT) : X509_STORE_set_default_paths(store()) ? 0 : fail(E_FILE); }
N(jint, AddRootCerts_1CreateStandardTrustProfile)(E) { return system_roots(); }
N(jint, AddRootCerts_1CreateVerisignTrustProfile)(E) { return system_roots(); }
