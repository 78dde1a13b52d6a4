package com.talbetec.takeaway;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
