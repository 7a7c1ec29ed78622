package com.dalrinor.bossanova.musikrelaksasi;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads colors and styles from the current theme for the music controls. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The color a theme attribute holds (a color state list gives its default color). */
    public static int getAttrColor(Context context, int attr) {
        // Defaults to 0 (transparent) when the theme does not set the attribute; the array is
        // recycled before returning.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource id a theme attribute holds, 0 if none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * Makes a new wrapper on each call; the base context keeps its own theme.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text color. */
    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text color, or the normal color at half opacity. */
    public static int getInactiveColor(Context themed, int normalColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        // The fallback keeps normalColor's RGB and sets alpha to 0x80, e.g. 0xFF336699 becomes
        // 0x80336699.
        int color = a.getColor(0, (normalColor & 0x00FFFFFF) | 0x80000000);
        a.recycle();
        return color;
    }
}
