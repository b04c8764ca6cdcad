package com.obritia.game.yummydrops;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
