/*
 * Converts dp to pixels by densityDpi divided by 160; at 480 dpi, 10 dp gives 30 px.
 */
package com.torvarel.kisskiss.session;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtils {

    public static float dpToPx(float dp, Context context) {
        float scale = context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return dp * scale;
    }
}
