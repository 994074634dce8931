package com.selrovik.ahmad;

import android.content.Context;
import android.content.res.Resources;

/**
 * Reads the current screen's column width spec, the dimension column_spec_width that screen
 * qualifiers give. A screen without one has no spec.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean hasColumnSpec(Context context) {
        try {
            getColumnSpecWidth(context);
            return true;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /** The spec in pixels; throws Resources.NotFoundException on a screen without one. */
    static int getColumnSpecWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.column_spec_width);
    }
}
