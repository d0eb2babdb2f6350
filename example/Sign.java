/*
 * Hashes the file named by the first argument with SHA-256, signs the hash with the user key, and
 * verifies it with the public key from that key's certificate, imported into a separate
 * verification context. Prints the hex digest and the result, then frees the handles in reverse
 * order of creation.
 */
import jp.go.pelvevo.appli.JPKICryptSignJNI;

public class Sign {
	public static void main(String[] args) throws Exception {
		var j = new JPKICryptSignJNI();
		long card = j.cryptAcquireContext(0), key = j.cryptGetUserKey(card), hash = j.cryptCreateHash(card, JPKICryptSignJNI.JPKI_CALG_SHA_256);
		j.cryptHashData(hash, new java.io.FileInputStream(args[0]).readAllBytes());
		long verify = j.cryptAcquireContext(JPKICryptSignJNI.JPKI_VERIFYCONTEXT);
		long cert = j.certCreateCertificateContext(j.cryptGetCertificateValue(key)),
				pub = j.cryptImportPublicKey(verify, j.certGetPublicKeyInfo(cert));
		System.out.println(java.util.HexFormat.of().formatHex(j.cryptGetHashValue(hash))
				+ " verified: " + j.cryptVerifySignature(hash, j.cryptSignHash(hash), pub));
		j.cryptDestroyKey(pub);
		j.certFreeCertificateContext(cert);
		j.cryptReleaseContext(verify);
		j.cryptDestroyHash(hash);
		j.cryptDestroyKey(key);
		j.cryptReleaseContext(card);
	}
}
