/*
 * Carries no message or state; only its type tells callers anything.
 */
package com.veldatro.android.lib.utils;

/**
 * Thrown by HTTP when the server answers with status 401.
 */
public class UnauthorizedException extends Exception {

	private static final long serialVersionUID = 1L;

}
