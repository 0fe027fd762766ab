package com.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** An image as RGB pixels, row after row; a pixel of 0 is transparent. */
public class Sprite {
    /** The sprite folder, ending with a separator. */
    public static String location;
    public int[] myPixels;
    public int myWidth, myHeight, drawOffsetX, drawOffsetY;
    public boolean advancedSprite;

    public Sprite(int[] pixels, int width, int height) {
        myPixels = pixels;
        myWidth = width;
        myHeight = height;
    }

    /** The PNG location + name + ".png"; a missing file gives an empty 0x0 sprite. */
    public Sprite(String name) {
        File file = new File(location + name + ".png");
        if (!file.exists()) {
            myPixels = new int[0];
            return;
        }
        try {
            BufferedImage image = ImageIO.read(file);
            myWidth = image.getWidth();
            myHeight = image.getHeight();
            myPixels = image.getRGB(0, 0, myWidth, myHeight, null, 0, myWidth);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Image index of name.dat in the media archive, with its offsets; palette index 0 gives 0. */
    public Sprite(FileArchive media, String name, int index) {
        IndexedImage image = new IndexedImage(media, name, index);
        myWidth = image.subWidth;
        myHeight = image.subHeight;
        drawOffsetX = image.drawOffsetX;
        drawOffsetY = image.drawOffsetY;
        myPixels = new int[myWidth * myHeight];
        for (int i = 0; i < myPixels.length; i++) myPixels[i] = image.palette[image.palettePixels[i] & 0xFF];
    }

    /** location + folder + "/0.png", "/1.png" and on, up to the first missing file. */
    public static Sprite[] loadFolder(String folder) {
        List<Sprite> sprites = new ArrayList<>();
        while (new File(location + folder + "/" + sprites.size() + ".png").exists()) {
            sprites.add(new Sprite(folder + "/" + sprites.size()));
        }
        return sprites.toArray(new Sprite[0]);
    }
}
