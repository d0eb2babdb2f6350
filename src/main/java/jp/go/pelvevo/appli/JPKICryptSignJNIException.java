/*
 * Checked exception that carries an error code and a native error code, both fixed at construction
 * and readable through getters.
 */
package jp.go.pelvevo.appli;

public class JPKICryptSignJNIException extends Exception {
	private final int errorCode, nativeErrorCode;

	public JPKICryptSignJNIException(int errorCode, int nativeErrorCode, String message){
		super(message);
		this.errorCode = errorCode;
		this.nativeErrorCode = nativeErrorCode;
	}

	public int getErrorCode(){ return errorCode; }
	public int getNativeErrorCode(){ return nativeErrorCode; }
}
