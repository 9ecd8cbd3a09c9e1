/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.fenletia.mp3cutter;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.fenletia.mp3cutter.permission.C2D_MESSAGE";
    }
}
