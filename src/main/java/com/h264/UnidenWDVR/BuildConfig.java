package com.h264.UnidenWDVR;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
