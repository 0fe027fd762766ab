package com.valterex.mobile.core;

/** Maps view coordinates onto a source frame scaled into the largest centered rectangle that keeps its aspect ratio. */
public final class ScaledViewport {
    private final int sourceWidth;
    private final int sourceHeight;
    private int left;
    private int top;
    private int width;
    private int height;

    public ScaledViewport(int sourceWidth, int sourceHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            throw new IllegalArgumentException("Source dimensions must be positive.");
        }
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
    }

    public void update(int viewWidth, int viewHeight) {
        if (viewWidth <= 0 || viewHeight <= 0) {
            // A non-positive view empties the rectangle, so contains() is false and both maps
            // return 0.
            left = 0;
            top = 0;
            width = 0;
            height = 0;
            return;
        }
        // A 100x50 source in a 300x300 view gives scale 3, a 300x150 rectangle, left 0 and top 75.
        float scale = Math.min((float) viewWidth / sourceWidth, (float) viewHeight / sourceHeight);
        width = Math.round(sourceWidth * scale);
        height = Math.round(sourceHeight * scale);
        left = (viewWidth - width) / 2;
        top = (viewHeight - height) / 2;
    }

    public boolean contains(float viewX, float viewY) {
        return width > 0 && height > 0
                && viewX >= left && viewY >= top
                && viewX < left + width && viewY < top + height;
    }

    public int mapX(float viewX) {
        if (width <= 0) return 0;
        // View x 150 maps to 150 * 100 / 300 = 50. Points outside the rectangle clamp to the edge
        // pixel.
        return GameFrameBuffer.clamp(Math.round((viewX - left) * sourceWidth / width), 0, sourceWidth - 1);
    }

    public int mapY(float viewY) {
        if (height <= 0) return 0;
        return GameFrameBuffer.clamp(Math.round((viewY - top) * sourceHeight / height), 0, sourceHeight - 1);
    }

    public int getLeft() { return left; }
    public int getTop() { return top; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
