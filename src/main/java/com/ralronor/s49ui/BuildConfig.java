package com.ralronor.s49ui;

/**
 * Build settings of this release build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
