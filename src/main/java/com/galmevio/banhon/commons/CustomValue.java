package com.galmevio.banhon.commons;

/**
 * Values that depend on the build.
 */
public class CustomValue {

    /** The store this build is for. */
    public static String market = "google";
}
