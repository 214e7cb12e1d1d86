/*
 * Reads two grid settings from resources: whether columns adapt, and a width in pixels.
 */
package com.brivoro.StrayKidsSongOffline;

import android.content.Context;

/**
 * The grid settings that ship in res/values.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adapt_columns);
    }

    /**
     * The reference width, in pixels.
     */
    static int getReferenceWidth(Context context) {
        // getDimensionPixelSize converts the dimension for the screen density and rounds it to
        // whole pixels.
        return context.getResources().getDimensionPixelSize(R.dimen.column_reference_width);
    }
}
