package com.drarivex.saahosongs;

import android.content.Context;

/**
 * Looks up an activity's title by its index in activity_000_classes: the string resource named
 * after the class, as in Audio550878_activity_title. An unknown index gives the app's label.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    static String getTitle(Context context, int activityIndex) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classes.length) {
            int resId = context.getResources().getIdentifier(classes[activityIndex] + "_activity_title", "string", context.getPackageName());
            if (resId != 0) {
                return context.getString(resId);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
