/*
 * Wraps a native signing library, mostly as native methods that pass opaque long handles for
 * providers, keys, hashes and certificates. Certificate handles made by
 * certCreateCertificateContext are recorded in m_hashTable, and the two certificate wrappers below
 * check that table before calling native code. Freeing a handle removes its entry, so the same
 * handle cannot be freed or read again.
 */
package jp.go.pelvevo.appli;

import java.util.Hashtable;

/**
 * Cryptoサービスプロバイダ（CSP）を呼び出すJNIクラス
 * 
 */
public class JPKICryptSignJNI {
	// certCreateCertificateContextで生成した証明書ハンドルを記録する
	Hashtable<Long, String> m_hashTable;
	
	public static final int JPKI_VERIFYCONTEXT = 0xf0000000;
	public static final int JPKI_CALG_SHA1 = 0x8004;
	public static final int JPKI_CALG_SHA_256 = 0x800c;

	public JPKICryptSignJNI(){
		m_hashTable = new Hashtable<Long, String>();
		// Each new instance loads the native library; until it loads, any native call throws
		// UnsatisfiedLinkError.
		System.loadLibrary("JPKISign_JNI64");
	}

	public native long cryptAcquireContext(
			int dwFlags)
	throws JPKICryptSignJNIException;


	public native void cryptReleaseContext(
			long hProv)
	throws JPKICryptSignJNIException;


	public long certCreateCertificateContext(
			byte[] pbCertEncoded)
	throws JPKICryptSignJNIException
	{
		long ccx = certCreateCertificateContextNative(pbCertEncoded);
		// Recording the handle is what lets the free and public-key wrappers accept it later.
		m_hashTable.put(ccx, "hCert");
		return ccx;
	}

	private native long certCreateCertificateContextNative(
			byte[] pbCertEncoded)
	throws JPKICryptSignJNIException;	


	public void certFreeCertificateContext(
			long hCert)
	throws JPKICryptSignJNIException
	{
		String value = m_hashTable.get(hCert);
		if(value != null){
			
			// Identity comparison matches here because put only ever stores this same interned
			// literal.
			if(value == "hCert"){
				certFreeCertificateContextNative(hCert);
				// The entry is dropped only after the native free returns, so a second free of the
				// same handle falls through to the exception below.
				m_hashTable.remove(hCert);
				return;
			}
			
		}
		
		// Reached for handles never created here or already freed, with code 1.
		throw new JPKICryptSignJNIException(
				1,
				0, 
				"certFreeCertificateContext:引数<hCert>が不正です。");
	}

	private native void certFreeCertificateContextNative(
			long hCert)
	throws JPKICryptSignJNIException;


	public byte[] certGetPublicKeyInfo(
			long hCert)
	throws JPKICryptSignJNIException
	{
		String value = m_hashTable.get(hCert);
		if(value != null){
			
			if(value == "hCert"){
				// The entry is kept, so the handle stays valid after this read.
				return certGetPublicKeyInfoNative(hCert);
			}
			
		}
		
		throw new JPKICryptSignJNIException(
				1,
				0, 
				"certGetPublicKeyInfo:引数<hCert>が不正です。");		
	}

	private native byte[] certGetPublicKeyInfoNative(
			long hCert)
	throws JPKICryptSignJNIException;


	public native long cryptImportPublicKey(
			long hProv,
			byte[] pbPublicKeyInfo)
	throws JPKICryptSignJNIException;


	public native long cryptGetUserKey(
			long hProv)
	throws JPKICryptSignJNIException;


	public native void cryptDestroyKey(
			long hKey)
	throws JPKICryptSignJNIException;


	public native byte[] cryptGetCertificateValue(
			long hKey)
	throws JPKICryptSignJNIException;


	public native byte[] cryptGetRootCertificateValue(
			long hKey)
	throws JPKICryptSignJNIException;


	public long cryptCreateHash(
			long hProv)
	throws JPKICryptSignJNIException
	{
		// The one-argument form always uses SHA-1 (JPKI_CALG_SHA1); callers wanting SHA-256 pass
		// JPKI_CALG_SHA_256 to the overload.
		return cryptCreateHash(hProv, JPKI_CALG_SHA1);
	}

	public native long cryptCreateHash(
			long hProv,
			int Algid)
	throws JPKICryptSignJNIException;


	public native void cryptHashData(
			long hHash,
			byte[] pbData)
	throws JPKICryptSignJNIException;


	public native byte[] cryptGetHashValue(
			long hHash)
	throws JPKICryptSignJNIException;


	public native void cryptSetHashValue(
			long hHash,
			byte[] pbData)
	throws JPKICryptSignJNIException;
	

	public native byte[] cryptSignHash(
			long hHash)
	throws JPKICryptSignJNIException;


	public native void cryptDestroyHash(
			long hHash)
	throws JPKICryptSignJNIException;

	
	public native boolean cryptVerifySignature(
			long hHash,
			byte[] pbSignature,
			long hPubKey)
    throws JPKICryptSignJNIException;

}
