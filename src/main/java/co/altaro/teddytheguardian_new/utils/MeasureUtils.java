/*
 * Converts density-independent pixels to pixels with the screen density, rounded to the nearest
 * pixel: for example 3 dp at density 1.5 is 4.5, which gives 5 px.
 */
package co.altaro.teddytheguardian_new.utils;

import android.content.Context;

public class MeasureUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
