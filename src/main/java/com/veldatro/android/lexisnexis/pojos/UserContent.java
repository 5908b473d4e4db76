/*
 * Subtype of Content that adds no fields or behaviour.
 */
package com.veldatro.android.lexisnexis.pojos;

public class UserContent extends Content {
}
