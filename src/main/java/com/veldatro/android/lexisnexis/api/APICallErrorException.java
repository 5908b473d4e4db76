/*
 * Carries the server's numeric error code next to its message, so a handler can branch on
 * getErrorCode and still show the text.
 */
package com.veldatro.android.lexisnexis.api;

/**
 * The server's "error" object: its errorCode (see the E_ constants in API) and its message, which
 * getMessage returns as it came.
 */
public class APICallErrorException extends Exception {

	private static final long serialVersionUID = 1L;
	private int errorCode;

	public APICallErrorException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
