/*
 * Holds the application's custom permission name as a string constant.
 */
package com.h264.UnidenWDVR;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.h264.UnidenWDVR.permission.C2D_MESSAGE";
    }
}
