/*
 * View helpers: recolouring a NumberPicker's divider through reflection, cross-fading an ImageView
 * to a new bitmap, and choosing the colour for a temperature from two parallel resource arrays.
 */
package co.altaro.teddytheguardian_new.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.NumberPicker;

import co.altaro.teddytheguardian_new.R;

import java.lang.reflect.Field;

public class ViewUtils {

    /**
     * Colours the lines around the picker's selected value.
     */
    public static void setDividerColor(NumberPicker picker, int color) {
        try {
            // NumberPicker has no public setter for the divider, so the private drawable field is
            // swapped and the picker redrawn.
            Field divider = NumberPicker.class.getDeclaredField("mSelectionDivider");
            divider.setAccessible(true);
            divider.set(picker, new ColorDrawable(color));
            picker.invalidate();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // If the field is missing or cannot be set, the error is logged and the picker keeps
            // its default divider.
            Log.d("ViewUtils", e.toString());
        }
    }

    /**
     * Fades the image out, swaps in the new one and fades it in.
     */
    public static void ImageViewAnimatedChange(Context c, final ImageView imageView, final Bitmap newImage) {
        final Animation fadeOut = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The new bitmap is set only when the fade-out has ended, so the old image stays
                // visible until then and the fade-in starts right after.
                imageView.setImageBitmap(newImage);
                imageView.startAnimation(fadeIn);
            }
        });
        imageView.startAnimation(fadeOut);
    }

    /**
     * The colour of a body temperature's band: temperature_bands holds each band's upper bound in
     * Celsius, temperature_colors one colour more, for what lies above the last bound.
     */
    public static int temperatureColor(Context c, double temperature) {
        TypedArray bands = c.getResources().obtainTypedArray(R.array.temperature_bands);
        TypedArray colors = c.getResources().obtainTypedArray(R.array.temperature_colors);
        int band = 0;
        // Counts the bounds the temperature has reached; a value equal to a bound already belongs
        // to the band above. For example, with bounds {37, 38}, 36.5 gives band 0, 37 gives band 1
        // and 39 gives band 2, the extra colour.
        while (band < bands.length() && temperature >= bands.getFloat(band, 0)) {
            band++;
        }
        // band can be bands.length(), which is why temperature_colors needs one more entry than
        // temperature_bands.
        int color = colors.getColor(band, 0);
        // Both TypedArrays are recycled only after the colour has been read, since values cannot
        // be read from them after recycling.
        bands.recycle();
        colors.recycle();
        return color;
    }
}
