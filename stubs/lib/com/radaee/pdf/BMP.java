// Stand-in for the RadaeePDF engine's bitmap wrapper (see Global): draws onto an android Bitmap.
package com.radaee.pdf;

import android.graphics.Bitmap;

public class BMP {
    private final Bitmap bitmap;

    public BMP(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    void set(int x, int y, int color) {
        if (x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight()) {
            bitmap.setPixel(x, y, color);
        }
    }

    /** Fills the rectangle with the colour, replacing its pixels. */
    public void DrawRect(int color, int x, int y, int w, int h, int mode) {
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                set(x + col, y + row, color);
            }
        }
    }
}
