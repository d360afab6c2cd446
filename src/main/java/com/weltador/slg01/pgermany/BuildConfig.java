package com.weltador.slg01.pgermany;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
