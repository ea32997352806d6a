/*
 * STAND-IN for ML Kit text recognition: the image handed to the recognizer (only the bitmap form
 * that the app uses). The real ML Kit recognizer runs only on a device's native runtime.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Ignores rotationDegrees, which ML Kit uses to turn the image upright.
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
