// Stands in for com.andrognito.patternlockview.utils.ResourceUtils (library not served).
package com.andrognito.patternlockview.utils;

import android.content.Context;

/** Reads resources for the pattern view's setup. */
public class ResourceUtils {

    public static float getDimensionInPx(Context context, int dimenRes) {
        return context.getResources().getDimension(dimenRes);
    }
}
