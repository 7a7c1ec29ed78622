package com.dalrinor.bossanova.musikrelaksasi;

import android.content.Context;

/** The app's name, shared as the fallback "listening to" text. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's label, 0 if the label is not a resource. */
    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
