package com.zalroria.newtasks;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zalroria.newtasks";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "apk";
    public static final String BUILD_FLAVOR = "apk";
    public static final String BUILD_DATE = "02:26 PM 12/11/2026";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.1.5";
}
