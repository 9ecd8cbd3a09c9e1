package com.fenletia.utilities;

/**
 * Mutable static flags shared app-wide, with no synchronization shown.
 */
public class RingtoneConstant {

    // boolean value is used for refreshing views.
    public static boolean needToRefreshRingtoneAdapter = false;
    public static boolean needToRefreshMusicAdapter = false;
}
