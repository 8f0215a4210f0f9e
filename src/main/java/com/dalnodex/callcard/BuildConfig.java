package com.dalnodex.callcard;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
