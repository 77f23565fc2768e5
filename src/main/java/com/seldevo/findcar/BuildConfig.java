package com.seldevo.findcar;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
