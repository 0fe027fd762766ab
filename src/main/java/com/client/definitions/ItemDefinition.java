package com.client.definitions;

import com.client.Buffer;
import com.client.FileArchive;
import com.client.Sprite;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** An item, read from obj.dat and obj.idx of the config archive. */
public final class ItemDefinition {
    public static int totalItems;
    private static byte[] data;
    private static int[] offsets;

    public String name;
    /** Five entries, or null. */
    public String[] interfaceOptions;
    public int maleModel0 = -1, maleModel1 = -1, femaleModel0 = -1, femaleModel1 = -1, inventoryModel = -1, xan2d, yan2d, zoom2d = 2000;
    private int maleModel2 = -1, maleOffset, femaleModel2 = -1, femaleOffset;
    public int[] originalColours, modifiedColours;
    /** The bytes of Sprite.location + "items/" + id + ".png", or null when there is no such file. */
    public byte[] customSpritePng;

    public static void init(FileArchive config) {
        data = config.readFile("obj.dat");
        offsets = offsets(config.readFile("obj.idx"));
        totalItems = offsets.length;
    }

    /**
     * Where each record starts in the .dat file: the .idx file holds the count (u16) and each
     * record's size (u16), and the records follow each other from offset 2. Sizes {3, 5} give {2, 5}.
     */
    static int[] offsets(byte[] index) {
        Buffer in = new Buffer(index);
        int[] offsets = new int[in.u16()];
        int offset = 2;
        for (int id = 0; id < offsets.length; id++) {
            offsets[id] = offset;
            offset += in.u16();
        }
        return offsets;
    }

    /** A count (u8), then count pairs of u16: {firsts, seconds}. */
    static int[][] pairs(Buffer in) {
        int[][] pairs = new int[2][in.u8()];
        for (int i = 0; i < pairs[0].length; i++) {
            pairs[0][i] = in.u16();
            pairs[1][i] = in.u16();
        }
        return pairs;
    }

    /** An id past the table gives the defaults. */
    public static ItemDefinition lookup(int id) {
        ItemDefinition item = new ItemDefinition();
        if (id < totalItems) item.decode(new Buffer(data, offsets[id]));
        Path icon = Paths.get(Sprite.location + "items/" + id + ".png");
        try {
            if (Files.exists(icon)) item.customSpritePng = Files.readAllBytes(icon);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item;
    }

    /** Reads opcodes up to 0; an opcode not listed ends the record too. */
    private void decode(Buffer in) {
        for (;;) {
            int op = in.u8();
            switch (op) {
                case 1 -> inventoryModel = in.u16();
                case 2 -> name = in.str();
                case 3, 30, 31, 32, 33, 34 -> in.str();
                case 4 -> zoom2d = in.u16();
                case 5 -> xan2d = in.u16();
                case 6 -> yan2d = in.u16();
                // Values kept by no field are skipped by their size.
                case 7, 8, 10, 90, 91, 92, 93, 95, 97, 98, 110, 111, 112 -> in.pos += 2;
                case 11, 16 -> { }
                case 12, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109 -> in.pos += 4;
                case 23 -> { maleModel0 = in.u16(); maleOffset = in.s8(); }
                case 24 -> maleModel1 = in.u16();
                case 25 -> { femaleModel0 = in.u16(); femaleOffset = in.s8(); }
                case 26 -> femaleModel1 = in.u16();
                case 35, 36, 37, 38, 39 -> {
                    if (interfaceOptions == null) interfaceOptions = new String[5];
                    interfaceOptions[op - 35] = in.str();
                }
                case 40 -> {
                    int[][] colours = pairs(in);
                    originalColours = colours[0];
                    modifiedColours = colours[1];
                }
                case 78 -> maleModel2 = in.u16();
                case 79 -> femaleModel2 = in.u16();
                case 113, 114, 115 -> in.pos++;
                default -> { return; }
            }
        }
    }
}
