/*
 * Builds small caches in a JUnit temporary folder through TestCache and checks each reader against
 * exact expected bytes, pixels or fields: the sector store, the archive in three packings, indexed
 * images and sprites, fonts drawn through Rasterizer2D, brightened textures, and object and varbit
 * definitions. Each test makes its own data. The font test draws into Rasterizer2D's static
 * drawing area, and the definitions test loads the static tables of ObjectDefinition and VarBit.
 * The archive helper at the end wraps alternating names and byte arrays into an archive built with
 * both packing flags false.
 */
package com.client;

import static org.junit.jupiter.api.Assertions.*;

import com.client.TestCache.Out;
import com.client.definitions.ObjectDefinition;
import com.client.definitions.VarBit;
import com.client.graphics.textures.TextureProvider;

import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheReadersTest {
    @TempDir Path dir;

    @Test
    void storeFollowsSectorChainsAndRejectsBrokenOnes() throws Exception {
        // The last byte is set to 7 so that a read that stops early or drops the tail fails the
        // comparison below.
        byte[] file = new byte[600];
        file[599] = 7;
        TestCache.store(dir, null, file);
        try (RandomAccessFile data = new RandomAccessFile(dir.resolve("main_file_cache.dat").toFile(), "rw");
             RandomAccessFile index = new RandomAccessFile(dir.resolve("main_file_cache.idx0").toFile(), "r")) {
            FileStore store = new FileStore(data, index, 1);
            assertArrayEquals(file, store.read(1));
            assertNull(store.read(0));
            assertNull(store.read(2));
            assertNull(new FileStore(data, index, 2).read(1));
            data.seek(2 * 520 + 3); // the second sector now names chunk 5, not 1
            data.write(5);
            assertNull(store.read(1));
        }
    }

    @Test
    void archiveReadsFilesStoredPackedWholeAndPackedEach() {
        // The flag pairs cover no packing, whole packing and per-file packing; {true, true} is not
        // tried.
        for (boolean[] packing : new boolean[][] {{false, false}, {true, false}, {false, true}}) {
            FileArchive archive = new FileArchive(TestCache.archive(packing[0], packing[1], "a.dat", new byte[] {1, 2}, "b", new byte[] {3}), "");
            // Asking for "A.DAT" when "a.dat" was stored expects lookup to ignore case.
            assertArrayEquals(new byte[] {1, 2}, archive.readFile("A.DAT"));
            assertArrayEquals(new byte[] {3}, archive.readFile("b"));
            assertNull(archive.readFile("c"));
        }
    }

    @Test
    void imagesReadColumnsOffsetsAndEndPastTheLast() {
        byte[][] image = TestCache.images(new byte[0], new int[] {0xAA0000, 0xBB00}, 1, 2, 3, new byte[] {1, 2, 0, 1, 2, 0}, new byte[] {2, 0, 0, 0, 0, 0});
        image[1][18] = 3; // image 1's x and y offsets
        image[1][19] = 4;
        FileArchive media = archive("x.dat", image[0], "index.dat", image[1]);
        // The expected {1, 1, 2, 2, 0, 0} is {1, 2, 0, 1, 2, 0} taken as two columns of three and
        // read back row by row.
        assertArrayEquals(new byte[] {1, 1, 2, 2, 0, 0}, new IndexedImage(media, "x", 0).palettePixels);
        Sprite s = new Sprite(media, "x", 1);
        // The sprite's first pixel, index 2, becomes the second palette colour 0xBB00, and index 0
        // gives 0.
        assertArrayEquals(new int[] {2, 3, 3, 4, 0xBB00, 0}, new int[] {s.myWidth, s.myHeight, s.drawOffsetX, s.drawOffsetY, s.myPixels[0], s.myPixels[1]});
        // The archive holds no image 2, so construction is expected to throw.
        assertThrows(RuntimeException.class, () -> new IndexedImage(media, "x", 2));
    }

    @Test
    void fontMeasuresAndDrawsGlyphsOnTheBaseline() {
        byte[][] font = TestCache.font(new byte[0]);
        font[1][8 + 7 * 'I'] = 2; // glyph headers from byte 8: x offset, then y offset
        font[1][9 + 7 * 'A'] = 4;
        font[1][9 + 7 * 200] = 9;
        FileArchive title = archive("f.dat", font[0], "index.dat", font[1]);
        TextDrawingArea small = new TextDrawingArea(false, "f", title);
        assertEquals(7, small.ascent);
        assertEquals(3 + 5 + 3, small.getTextWidth("AI "));
        assertEquals(5, new RSFont(true, "f", title).getTextWidth(" "));

        Rasterizer2D.initDrawingArea(8, 8, new int[64]);
        Rasterizer2D.drawBox(-2, -2, 20, 20, 9);
        // Indices below are y * 8 + x. The first box covers the whole 8-by-8 area despite reaching
        // past it, and the second is cut to its 2-by-2 corner: 54, 55, 62 and 63.
        Rasterizer2D.drawBox(6, 6, 5, 5, 1);
        small.drawText(true, 0, 0xFF0000, "iA", 8);
        // Tops at 8 - 7 + y offset: 'i' at (0, 1), 'A' at (3, 5); black shadows one right and down.
        int[] expected = new int[64];
        Arrays.fill(expected, 9);
        for (int at : new int[] {54, 55, 62, 63}) expected[at] = 1;
        // Each shadow pixel sits one right and one down from a text pixel: 8 to 17, 9 to 18, 43 to
        // 52 and 44 to 53.
        for (int at : new int[] {17, 18, 52, 53}) expected[at] = 0;
        for (int at : new int[] {8, 9, 43, 44}) expected[at] = 0xFF0000;
        assertArrayEquals(expected, Rasterizer2D.pixels);
    }

    @Test
    void texturesAreBrightenedAndDoubled() {
        byte[] pixels = new byte[64 * 64];
        pixels[0] = 1;
        pixels[64] = 2;
        byte[][] image = TestCache.images(new byte[0], new int[] {0x80FF00, 0x40}, 0, 64, 64, pixels);
        FileArchive archive = archive("0.dat", image[0], "index.dat", image[1]);
        TextureProvider textures = new TextureProvider(archive, null, 2, 128);
        textures.setBrightness(0.8);
        // Source pixel (0, 1) with index 2 doubles into rows 2 and 3 and columns 0 and 1, so
        // out[385], at row 3 and column 1, takes colour 0x54. 0xFF stays 0xFF because 256 * (255 /
        // 256.0)^0.8 is about 255.2 and is truncated.
        int[] out = textures.getTexturePixels(0);
        // 256 * (128 / 256.0)^0.8 = 147 and 256 * (64 / 256.0)^0.8 = 84.
        assertArrayEquals(new int[] {0x93FF00, 0x93FF00, 0, 0x93FF00, 0x54, 0x54}, new int[] {out[0], out[1], out[2], out[129], out[256], out[385]});
        // Id 1 is below the count of 2 but has no "1.dat", so the missing file gives null.
        assertNull(textures.getTexturePixels(1));
        // With a count of 0 every id is out of range.
        assertNull(new TextureProvider(archive, null, 0, 128).getTexturePixels(0));
    }

    @Test
    void objectsAndVarbitsFollowTheirOpcodes() {
        byte[][] objects = TestCache.definitions(new Out().u8(1).u8(1).u16(3).u8(22).u8(19).u8(1).u8(0).bytes(),
                new Out().u8(1).u8(1).u16(3).u8(22).u8(31).str("hidden").u8(24).u16(65535).u8(0).bytes(),
                new Out().u8(5).u8(1).u16(3).u8(77).u16(65535).u16(4).u8(1).u16(65535).u16(8).u8(0).bytes(),
                new Out().u8(1).u8(1).u16(3).u8(22).u8(99).u8(30).str("Open").bytes());
        byte[] varbits = new Out().u16(2).u8(10).str("name").u8(2).u8(3).i32(0).u8(1).u16(5).u8(2).u8(7).u8(0).u8(0).bytes();
        FileArchive config = archive("loc.dat", objects[0], "loc.idx", objects[1], "varbit.dat", varbits);
        ObjectDefinition.init(config);
        // 0 says so; 1 has an action, though hidden; 2 has models without types; 3 ends at 99.
        boolean[] interactive = new boolean[5];
        for (int id = 0; id < 5; id++) interactive[id] = ObjectDefinition.lookup(id).isInteractive;
        assertArrayEquals(new boolean[] {true, true, true, false, false}, interactive);
        ObjectDefinition hidden = ObjectDefinition.lookup(1), varying = ObjectDefinition.lookup(2);
        assertArrayEquals(new String[5], hidden.actions);
        assertArrayEquals(new int[] {-1, -1, 4, -1, 8, 1}, new int[] {hidden.animation, varying.varbitID, varying.varpID,
                varying.configs[0], varying.configs[1], ObjectDefinition.lookup(4).sizeX});
        VarBit.unpackConfig(config);
        VarBit[] bits = VarBit.cache;
        // Two varbits are expected; the first has setting 5 and bits 2 to 7, and the second is
        // left at 0.
        assertArrayEquals(new int[] {2, 5, 2, 7, 0}, new int[] {bits.length, bits[0].setting, bits[0].lowBit, bits[0].highBit, bits[1].setting});
    }

    private static FileArchive archive(Object... entries) {
        return new FileArchive(TestCache.archive(false, false, entries), "");
    }
}
