package com.valretro.common.util;

import android.content.Context;
import android.util.TypedValue;

public class DensityUtil {

    /**
     * Converts dp to whole pixels, rounded to the nearest.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
