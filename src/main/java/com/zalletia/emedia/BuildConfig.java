package com.zalletia.emedia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
