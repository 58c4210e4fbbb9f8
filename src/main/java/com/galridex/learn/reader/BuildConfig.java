package com.galridex.learn.reader;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.galridex.dhyeyaias.reader";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "dhyeyaias";
    public static final int VERSION_CODE = 108;
    public static final String VERSION_NAME = "1.1.72";
    // Fields from the variant
    public static final String PREF = "DhyeyaIasPreference";
    public static final String URL_ROOT = "https://learn.example/readerapi/";
    public static final boolean SP_DEBUG = Boolean.parseBoolean("false");
    public static final String GA_TRACKING_ID = "UA-XXXXXXXX-X";
}
