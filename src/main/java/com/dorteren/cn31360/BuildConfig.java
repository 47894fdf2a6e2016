package com.dorteren.cn31360;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
