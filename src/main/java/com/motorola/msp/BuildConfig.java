package com.motorola.msp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
