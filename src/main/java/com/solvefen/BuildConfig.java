package com.solvefen;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
