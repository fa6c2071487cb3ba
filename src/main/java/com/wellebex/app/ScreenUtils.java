/*
 * Reads the current configuration and display metrics to tell tablets from phones and to give the
 * portrait width, whichever way the device is turned.
 */
package com.wellebex.app;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils
{
    private ScreenUtils() {}

    /**
     * A tablet's smallest screen width is 600dp or more.
     */
    public static boolean isTablet(final Context context)
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels as held upright: the shorter side of the display.
     */
    public static int getScreenWidth(final Context context)
    {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the smaller side makes a 1920x1200 landscape display report 1200, the same as
        // when held upright.
        return Math.min( metrics.widthPixels, metrics.heightPixels );
    }
}
