package com.elbenor.spicymaglite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
