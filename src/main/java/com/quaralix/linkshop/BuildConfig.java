package com.quaralix.linkshop;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
