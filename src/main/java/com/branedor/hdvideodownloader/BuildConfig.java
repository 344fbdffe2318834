package com.branedor.hdvideodownloader;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
