/*
 * Checked exception for an unexpected HTTP status; status 503, for example, gives the message
 * "Unknown response: 503".
 */
package com.veldatro.android.lib.utils;

/**
 * Thrown by HTTP when the server answers with a status it has no own exception for. The message
 * names that status.
 */
public class UnknownResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnknownResponseException(int responseCode) {
		super("Unknown response: " + responseCode);
	}
}
