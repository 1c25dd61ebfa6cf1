/*
 * Resolves the app's display label. The label resource id comes from the application info. When no
 * positive id is given, the label text is loaded from the package manager instead.
 */
package com.mivorio.dev598876.app709455;

import android.content.Context;

/**
 * The app's label, as the share texts name the app.
 */
final class AppInfo {
    private AppInfo() {
    }

    static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelResId) {
        // A labelRes of 0 means the manifest label is plain text rather than a resource, so the
        // label is loaded directly.
        return labelResId > 0
                ? context.getString(labelResId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
