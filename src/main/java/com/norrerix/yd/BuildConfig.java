package com.norrerix.yd;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
