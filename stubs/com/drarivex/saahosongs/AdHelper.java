package com.drarivex.saahosongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service's helper: an ad service is not rebuilt here. It shows no ad and
 * leaves the ad layout empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
