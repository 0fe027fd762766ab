package com.client;

/**
 * One image of name.dat in an archive, as palette indices. name.dat starts with the offset (u16) of
 * its header in index.dat: max width and height (u16 each), palette size n (u8), the colours of
 * palette[1..n-1] (3 bytes each; palette[0] stays 0, transparent), then per image its x and y
 * offset (u8 each), width and height (u16 each) and layout (u8: 0 row after row, 1 column after
 * column). The images' indices follow each other in name.dat.
 */
public final class IndexedImage {
    public int subWidth, subHeight, drawOffsetX, drawOffsetY;
    public byte[] palettePixels;
    public int[] palette;

    /** Throws a RuntimeException when name.dat has no image index. */
    public IndexedImage(FileArchive archive, String name, int index) {
        Buffer pixels = new Buffer(archive.readFile(name + ".dat"));
        // Past the max width and height.
        Buffer head = new Buffer(archive.readFile("index.dat"), pixels.u16() + 4);
        palette = new int[head.u8()];
        for (int i = 1; i < palette.length; i++) palette[i] = head.u24();
        for (int i = 0; i < index; i++) {
            head.pos += 2;
            pixels.pos += head.u16() * head.u16();
            head.pos++;
        }
        drawOffsetX = head.u8();
        drawOffsetY = head.u8();
        subWidth = head.u16();
        subHeight = head.u16();
        boolean columns = head.u8() == 1;
        if (pixels.pos + subWidth * subHeight > pixels.data.length) {
            throw new RuntimeException("No image " + index + " in " + name);
        }
        palettePixels = new byte[subWidth * subHeight];
        // Stored by columns, the i-th index of a 3-high image lands at x = i / 3, y = i % 3.
        for (int i = 0; i < palettePixels.length; i++) {
            palettePixels[columns ? i % subHeight * subWidth + i / subHeight : i] = (byte) pixels.u8();
        }
    }
}
