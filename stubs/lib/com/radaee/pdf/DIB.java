// Stand-in for the RadaeePDF engine's device-independent bitmap (see Global): ARGB pixels.
package com.radaee.pdf;

public class DIB {
    int width;
    int height;
    int[] pixels;

    /** Creates the pixels. */
    public void CreateOrResize(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    void fill(int color) {
        java.util.Arrays.fill(pixels, color);
    }

    void set(int x, int y, int color) {
        if (x >= 0 && y >= 0 && x < width && y < height) {
            pixels[y * width + x] = color;
        }
    }

    /** Draws the pixels onto the BMP at x, y. */
    public void DrawToBmp(BMP bmp, int x, int y) {
        DrawToBmp2(bmp, x, y, width, height);
    }

    /** Draws the pixels onto the BMP, scaled into the rectangle. */
    public void DrawToBmp2(BMP bmp, int x, int y, int w, int h) {
        if (pixels == null || w <= 0 || h <= 0) {
            return;
        }
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                bmp.set(x + col, y + row, pixels[(row * height / h) * width + col * width / w]);
            }
        }
    }

    /** Frees the pixels. */
    public void Free() {
        pixels = null;
    }
}
