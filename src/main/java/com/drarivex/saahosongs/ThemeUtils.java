package com.drarivex.saahosongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id an attribute of the theme points at, or 0. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour an attribute of the theme holds, or 0. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** The theme's secondary text colour, or fallback when the theme has none. */
    static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
