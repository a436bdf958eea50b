package com.dorvaren.slots.moarbile;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
