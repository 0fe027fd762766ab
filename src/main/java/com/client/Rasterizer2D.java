package com.client;

/** The 2D drawing area: width * height RGB pixels, row after row. */
public class Rasterizer2D {
    public static int[] pixels;
    public static int width, height;

    public static void initDrawingArea(int height, int width, int[] pixels) {
        Rasterizer2D.pixels = pixels;
        Rasterizer2D.width = width;
        Rasterizer2D.height = height;
    }

    /** Fills the rectangle, clipped to the area: (-1, -1, 3, 3) fills only (0..1, 0..1). */
    public static void drawBox(int x, int y, int width, int height, int colour) {
        int right = Math.min(x + width, Rasterizer2D.width), bottom = Math.min(y + height, Rasterizer2D.height);
        for (int row = Math.max(y, 0); row < bottom; row++) {
            for (int column = Math.max(x, 0); column < right; column++) pixels[row * Rasterizer2D.width + column] = colour;
        }
    }
}
