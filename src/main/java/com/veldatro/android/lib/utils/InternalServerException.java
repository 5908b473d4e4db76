/*
 * Checked exception with no message, thrown by the HTTP download for status 500.
 */
package com.veldatro.android.lib.utils;

public class InternalServerException extends Exception {

	private static final long serialVersionUID = 1L;

}
