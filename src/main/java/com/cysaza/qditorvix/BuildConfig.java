package com.cysaza.qditorvix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
