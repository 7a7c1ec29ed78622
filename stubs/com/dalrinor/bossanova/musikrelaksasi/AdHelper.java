/*
 * Stand-in for the ad service: the app's ad hooks call it, and it shows no ad. The ad service
 * itself is not part of this build.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would load an ad into the container; leaves it empty. */
    public static void load(Activity activity, LinearLayout container) {
    }

    /** Would reload the ads shown; does nothing. */
    public static void reload() {
    }
}
