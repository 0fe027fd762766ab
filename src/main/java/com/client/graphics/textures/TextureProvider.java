package com.client.graphics.textures;

import com.client.FileArchive;
import com.client.IndexedImage;

/** The floor and model textures: texture id is image 0 of id + ".dat" in the textures archive. */
public final class TextureProvider {
    private final FileArchive textures;
    private final int count, size;
    private double brightness = 1;

    /** The config archive has no use here. */
    public TextureProvider(FileArchive textures, FileArchive config, int count, int size) {
        this.textures = textures;
        this.count = count;
        this.size = size;
    }

    public void setBrightness(double brightness) {
        this.brightness = brightness;
    }

    /**
     * size * size RGB pixels, the image scaled up pixel by pixel (a 64-wide image doubled for size
     * 128), or null when id >= count or there is no such texture. Each colour channel c becomes
     * (int) (256 * (c / 256.0)^brightness): 128 at brightness 0.8 gives 147. Index 0 stays 0.
     */
    public int[] getTexturePixels(int id) {
        if (id >= count || textures.readFile(id + ".dat") == null) return null;
        IndexedImage image = new IndexedImage(textures, String.valueOf(id), 0);
        int[] palette = new int[image.palette.length];
        for (int i = 1; i < palette.length; i++) {
            int colour = image.palette[i];
            palette[i] = channel(colour >> 16) << 16 | channel(colour >> 8) << 8 | channel(colour);
        }
        int scale = size / image.subWidth;
        int[] pixels = new int[size * size];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = palette[image.palettePixels[i / size / scale * image.subWidth + i % size / scale] & 0xFF];
        }
        return pixels;
    }

    private int channel(int value) {
        return (int) (256 * Math.pow((value & 0xFF) / 256.0, brightness));
    }
}
