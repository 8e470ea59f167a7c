/*
 * Holds the strings that tie widgets, intents and stored settings together: one key per widget
 * size, which is appended to setting names such as "showSeconds4x1", plus the extra name and the
 * two broadcast actions.
 */
package com.galmevio.banhon.commons;

/**
 * The clock keys, one per widget size, and the names the widgets' intents carry.
 * "firstInstall" + key is the flag that each provider writes when its size is installed.
 */
public class TypeOfClock {

    /**
     * Changing a key's value renames every setting stored under it, so earlier choices for that
     * size would no longer be found.
     */
    public static final String DOSXDOS = "2x2";
    public static final String CUATROXUNO = "4x1";
    public static final String CUATROXDOS = "4x2";
    public static final String CUATROXCUATRO = "4x4";
    public static final String SEISXDOS = "6x2";
    public static final String SEISXCINCO = "6x5";

    /** The extra that carries the clock key. */
    public static final String CLAVE = "clave";

    /** A clock tick, sent by each widget's repeating alarm. */
    public static final String ACTION_ALARM_MANAGER = "com.galmevio.banhon.ACTION_ALARM_MANAGER";

    /** A tap on the widget's button. */
    public static final String ACTION_CLICK_MENU = "com.galmevio.banhon.ACTION_CLICK_MENU";
}
