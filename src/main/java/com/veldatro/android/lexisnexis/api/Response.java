/*
 * An empty abstract base type that declares no fields or methods, so subclasses supply all
 * content.
 */
package com.veldatro.android.lexisnexis.api;

public abstract class Response {

}
