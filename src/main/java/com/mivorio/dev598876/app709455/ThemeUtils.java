/*
 * Static helpers that resolve theme attributes against a Context. A raw resource id comes through
 * Theme.resolveAttribute. A color comes through a one-entry TypedArray that is always recycled.
 * The text-color helpers wrap getColor with the platform's primary and secondary text attributes.
 */
package com.mivorio.dev598876.app709455;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colors and styles from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id an attribute points to, or 0 when the theme does not set it.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is the final target. A
        // false return means the theme does not set the attribute, which maps to 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    static int getColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * The color an attribute gives, or defValue when the theme does not set it.
     */
    static int getColor(Context context, int attr, int defValue) {
        // The attribute array has one element, so the wanted color always sits at index 0 of the
        // TypedArray.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, defValue);
        } finally {
            a.recycle();
        }
    }

    /**
     * The theme's primary text color.
     */
    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text color, or activeColor when the theme has none.
     */
    static int getInactiveColor(Context context, int activeColor) {
        return getColor(context, android.R.attr.textColorSecondary, activeColor);
    }
}
