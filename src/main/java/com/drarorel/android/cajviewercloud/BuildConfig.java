package com.drarorel.android.cajviewercloud;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
