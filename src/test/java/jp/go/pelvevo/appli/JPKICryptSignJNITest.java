/*
 * Tests the JNI wrapper against a live context: certificate handling, default hashing, and signing
 * with verification, each also checking the error code thrown on misuse. Instance fields open a
 * signing context, its user key, a verification context and the user certificate before each test,
 * and code reads the error code of the expected exception.
 */
package jp.go.pelvevo.appli;

import static jp.go.pelvevo.appli.JPKICryptSignJNI.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.security.cert.*;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class JPKICryptSignJNITest {
	JPKICryptSignJNI j = new JPKICryptSignJNI();
	long card = j.cryptAcquireContext(0), key = j.cryptGetUserKey(card), verify = j.cryptAcquireContext(JPKI_VERIFYCONTEXT);
	byte[] user = j.cryptGetCertificateValue(key);
	Certificate cert = x509(user);

	/**
	 * Needed because the cert field initializer calls x509, which throws a checked exception.
	 */
	public JPKICryptSignJNITest() throws Exception {}

	Certificate x509(byte[] b) throws Exception {
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(b));
	}

	int code(ThrowingRunnable r) { return assertThrows(JPKICryptSignJNIException.class, r).getErrorCode(); }

	@Test public void certificates() throws Exception {
		cert.verify(x509(j.cryptGetRootCertificateValue(key)).getPublicKey());
		long c = j.certCreateCertificateContext(user);
		assertArrayEquals(cert.getPublicKey().getEncoded(), j.certGetPublicKeyInfo(c));
		j.certFreeCertificateContext(c);
		// A freed certificate context is rejected with code 1, even by a second free.
		assertEquals(1, code(() -> j.certFreeCertificateContext(c)));
		assertEquals(1, code(() -> j.certGetPublicKeyInfo(c)));
		assertEquals(2, code(() -> j.certCreateCertificateContext(new byte[9])));
	}

	@Test public void hash() throws Exception {
		long h = j.cryptCreateHash(verify);
		j.cryptHashData(h, user);
		// With no algorithm given, the hash matches SHA-1.
		assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest(user), j.cryptGetHashValue(h));
		assertEquals(2, code(() -> j.cryptCreateHash(verify, 1)));
	}

	@Test public void signAndVerify() throws Exception {
		long h = j.cryptCreateHash(card, JPKI_CALG_SHA_256), pub = j.cryptImportPublicKey(verify, cert.getPublicKey().getEncoded());
		j.cryptHashData(h, user);
		byte[] s = j.cryptSignHash(h), v = j.cryptGetHashValue(h);
		assertTrue(j.cryptVerifySignature(h, s, pub));
		// Changing the stored hash value must make the same signature fail.
		v[0]++;
		j.cryptSetHashValue(h, v);
		assertFalse(j.cryptVerifySignature(h, s, pub));
		assertEquals(2, code(() -> j.cryptGetUserKey(verify)));
	}
}
