package com.client;

/**
 * A classic font: glyph c is image c of name.dat, a non-zero palette index being an inked pixel.
 * A glyph advances by its x offset + width + 1.
 */
public class TextDrawingArea {
    /** The greatest y offset + height among glyphs 0 to 127: the height above the baseline. */
    public int ascent;
    private final IndexedImage[] glyphs = new IndexedImage[256];
    private final int[] advances = new int[256];

    /** The space advances as 'I' when large (only q8_full) and as 'i' otherwise. */
    public TextDrawingArea(boolean large, String name, FileArchive archive) {
        for (int c = 0; c < 256; c++) {
            IndexedImage glyph = glyphs[c] = new IndexedImage(archive, name, c);
            advances[c] = glyph.drawOffsetX + glyph.subWidth + 1;
            if (c < 128) ascent = Math.max(ascent, glyph.drawOffsetY + glyph.subHeight);
        }
        advances[' '] = advances[large ? 'I' : 'i'];
    }

    public int getTextWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) width += advances[text.charAt(i)];
        return width;
    }

    /**
     * Draws text with its baseline at y into Rasterizer2D's area, over the same text in black one
     * pixel right and down when shadow.
     */
    public void drawText(boolean shadow, int x, int colour, String text, int y) {
        if (shadow) draw(text, x + 1, y + 1, 0);
        draw(text, x, y, colour);
    }

    private void draw(String text, int x, int y, int colour) {
        for (int i = 0; i < text.length(); i++) {
            IndexedImage glyph = glyphs[text.charAt(i)];
            int left = x + glyph.drawOffsetX, top = y - ascent + glyph.drawOffsetY;
            for (int p = 0; p < glyph.palettePixels.length; p++) {
                if (glyph.palettePixels[p] != 0) Rasterizer2D.drawBox(left + p % glyph.subWidth, top + p / glyph.subWidth, 1, 1, colour);
            }
            x += advances[text.charAt(i)];
        }
    }
}
