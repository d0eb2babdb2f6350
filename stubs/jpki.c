/* Stand-in for the native library JPKISign_JNI64 and the smart card (the PEM file JPKI_CARD). */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <stdlib.h>
#include <openssl/err.h>
#include <openssl/pem.h>

#define F(r, n, ...) JNIEXPORT r JNICALL \
	Java_jp_go_pelvevo_appli_JPKICryptSignJNI_##n(JNIEnv *e, jobject o, __VA_ARGS__)
#define IN(a) jsize n = (*e)->GetArrayLength(e, a); \
	jbyte *b = (*e)->GetByteArrayElements(e, a, 0); const unsigned char *q = (void *)b
#define DONE(a) (*e)->ReleaseByteArrayElements(e, a, b, JNI_ABORT)
#define DER(f, x) unsigned char *b = 0; int n = f(x, &b); \
	jbyteArray a = out(e, b, n); OPENSSL_free(b); return a

typedef struct { EVP_PKEY *k; X509 *u, *r; } P;
typedef struct { EVP_MD_CTX *c; P *p; unsigned char v[EVP_MAX_MD_SIZE]; unsigned n; } H;

static jlong fail(JNIEnv *e, const char *f) {
	jclass c = (*e)->FindClass(e, "jp/go/pelvevo/appli/JPKICryptSignJNIException");
	(*e)->Throw(e, (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(IILjava/lang/String;)V"),
		2, (jint)ERR_get_error(), (*e)->NewStringUTF(e, f)));
	return 0;
}

static jbyteArray out(JNIEnv *e, const void *b, int n) {
	jbyteArray a = (*e)->NewByteArray(e, n);
	(*e)->SetByteArrayRegion(e, a, 0, n, b);
	return a;
}

static void release(P *p) { EVP_PKEY_free(p->k); X509_free(p->u); X509_free(p->r); free(p); }

F(jlong, cryptAcquireContext, jint f) {
	P *p = calloc(1, sizeof *p);
	if (f == (jint)0xf0000000)
		return (jlong)p;
	const char *n = getenv("JPKI_CARD");
	FILE *c = n ? fopen(n, "r") : 0;
	if (c) {
		p->k = PEM_read_PrivateKey(c, 0, 0, 0);
		p->u = PEM_read_X509(c, 0, 0, 0);
		p->r = PEM_read_X509(c, 0, 0, 0);
		fclose(c);
	}
	return p->r ? (jlong)p : (release(p), fail(e, "cryptAcquireContext"));
}

F(void, cryptReleaseContext, jlong p) { release((P *)p); }
F(void, cryptDestroyKey, jlong k) { if (!((P *)k)->r) release((P *)k); }
F(jlong, cryptGetUserKey, jlong p) { return ((P *)p)->r ? p : fail(e, "cryptGetUserKey"); }
F(jbyteArray, cryptGetCertificateValue, jlong k) { DER(i2d_X509, ((P *)k)->u); }
F(jbyteArray, cryptGetRootCertificateValue, jlong k) { DER(i2d_X509, ((P *)k)->r); }

F(jlong, certCreateCertificateContextNative, jbyteArray a) {
	IN(a);
	X509 *x = d2i_X509(0, &q, n);
	DONE(a);
	return x ? (jlong)x : fail(e, "certCreateCertificateContext");
}

F(void, certFreeCertificateContextNative, jlong x) { X509_free((X509 *)x); }
F(jbyteArray, certGetPublicKeyInfoNative, jlong x) { DER(i2d_PUBKEY, X509_get0_pubkey((X509 *)x)); }

F(jlong, cryptImportPublicKey, jlong p, jbyteArray a) {
	IN(a);
	P *k = calloc(1, sizeof *k);
	k->k = d2i_PUBKEY(0, &q, n);
	DONE(a);
	return k->k ? (jlong)k : (free(k), fail(e, "cryptImportPublicKey"));
}

F(jlong, cryptCreateHash, jlong p, jint alg) {
	const EVP_MD *m = alg == 0x8004 ? EVP_sha1() : alg == 0x800c ? EVP_sha256() : 0;
	H *h = m ? calloc(1, sizeof *h) : 0;
	if (!h)
		return fail(e, "cryptCreateHash");
	EVP_DigestInit_ex(h->c = EVP_MD_CTX_new(), m, 0);
	h->p = (P *)p;
	return (jlong)h;
}

F(void, cryptHashData, jlong h, jbyteArray a) { IN(a); EVP_DigestUpdate(((H *)h)->c, q, n); DONE(a); }

static H *value(H *h) {
	if (!h->n)
		EVP_DigestFinal_ex(h->c, h->v, &h->n);
	return h;
}

F(jbyteArray, cryptGetHashValue, jlong h) { H *x = value((H *)h); return out(e, x->v, x->n); }

F(void, cryptSetHashValue, jlong h, jbyteArray a) {
	jsize n = (*e)->GetArrayLength(e, a);
	(*e)->GetByteArrayRegion(e, a, 0, ((H *)h)->n = n < EVP_MAX_MD_SIZE ? n : EVP_MAX_MD_SIZE, (jbyte *)((H *)h)->v);
}

F(void, cryptDestroyHash, jlong h) { EVP_MD_CTX_free(((H *)h)->c); free((H *)h); }

F(jbyteArray, cryptSignHash, jlong hh) {
	H *h = value((H *)hh);
	unsigned char s[1024];
	unsigned n;
	RSA *r = h->p->k ? (RSA *)EVP_PKEY_get0_RSA(h->p->k) : 0;
	return r && RSA_sign(EVP_MD_CTX_get_type(h->c), h->v, h->n, s, &n, r) ? out(e, s, n) : (fail(e, "cryptSignHash"), NULL);
}

F(jboolean, cryptVerifySignature, jlong hh, jbyteArray a, jlong k) {
	H *h = value((H *)hh);
	IN(a);
	int ok = RSA_verify(EVP_MD_CTX_get_type(h->c), h->v, h->n, q, n, (RSA *)EVP_PKEY_get0_RSA(((P *)k)->k));
	DONE(a);
	ERR_clear_error();
	return ok;
}
