/*
 * Declares the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.veldatro.android.lexisnexis;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.veldatro.android.lexisnexis.permission.C2D_MESSAGE";
    }
}
