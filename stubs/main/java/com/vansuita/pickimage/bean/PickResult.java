package com.vansuita.pickimage.bean;

import android.graphics.Bitmap;

/**
 * Stand-in for the image picker library, which no registry here serves: the picked image and the
 * file that holds it, or the error that stopped the pick.
 */
public class PickResult {
    private final Bitmap bitmap;
    private final String path;
    private final Exception error;

    public PickResult(Bitmap bitmap, String path, Exception error) {
        this.bitmap = bitmap;
        this.path = path;
        this.error = error;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getPath() {
        return path;
    }

    public Exception getError() {
        return error;
    }
}
