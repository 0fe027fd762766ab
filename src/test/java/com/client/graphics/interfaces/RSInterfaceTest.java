/*
 * Exercises RSInterface.unpack on a hand-built data archive holding one widget of each type from 0
 * to 7, and supplies the shared fixtures PanelsTest also uses. The static block builds four fonts
 * from one set of solid 3x5 glyph images; archive wraps name and data pairs in an unpacked
 * FileArchive, unpack feeds a data stream through it with those fonts, and head writes the common
 * record prefix. Widgets 15 and 16 name their sprites in a separate media archive built from two
 * 2x3 images.
 */
package com.client.graphics.interfaces;

import com.client.FileArchive;
import com.client.TestCache;
import com.client.TestCache.Out;
import com.client.TextDrawingArea;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static com.client.graphics.interfaces.RSInterface.get;
import static org.junit.jupiter.api.Assertions.*;

class RSInterfaceTest {
    /** Four fonts "f" of 256 solid 3x5 glyphs, glyph k being image k. */
    static final TextDrawingArea[] FONTS = new TextDrawingArea[4];

    static {
        // All 256 glyphs share one array of 15 bytes, 3 * 5 pixels, each palette index 1.
        byte[][] glyphs = new byte[256][], font;
        Arrays.fill(glyphs, solid(15));
        font = TestCache.images(new byte[0], new int[] {0xffffff}, 0, 3, 5, glyphs);
        // Each font reads the same "f" archive, so the four differ only as objects, letting
        // assertions tell them apart by index.
        for (int i = 0; i < 4; i++) FONTS[i] = new TextDrawingArea(false, "f", archive("f.dat", font[0], "index.dat", font[1]));
    }

    /**
     * Index 1 picks the first colour given to TestCache.images; index 0 is left out of the
     * palette, so a zeroed image reads back as pixel 0, as widget 15's blank sprite shows.
     */
    static byte[] solid(int size) {
        byte[] pixels = new byte[size];
        Arrays.fill(pixels, (byte) 1);
        return pixels;
    }

    static FileArchive archive(Object... entries) {
        return new FileArchive(TestCache.archive(false, false, entries), "test");
    }

    /**
     * The data is wrapped as file "data", the name RSInterface.unpack reads, with the four test
     * fonts.
     */
    static void unpack(Out data, FileArchive media) {
        RSInterface.unpack(archive("data", data.bytes()), FONTS, media, null);
    }

    /** id, type, action, content type, size, opacity; no hover trigger, conditions or scripts. */
    static Out head(Out d, int id, int type, int action, int width, int height) {
        // Without a preceding 65535 and parent id, unpack gives a widget its own id as parentID,
        // as widget 11 shows below.
        return d.u16(id).u8(type).u8(action).u16(0).u16(width).u16(height).u8(0).u8(0).u8(0).u8(0);
    }

    @Test
    void readsEachWidgetType() {
        Out d = new Out().u16(18);
        // 10 in parent 5: hover trigger, one condition, one script, then one child at (-4, 6).
        d.u16(65535).u16(5).u16(10).u8(0).u8(0).u16(0).u16(100).u16(50).u8(0).u8(1).u8(7).u8(1).u8(2).u16(3)
                .u8(1).u16(2).u16(5).u16(65535).u16(300).u8(1).u16(1).u16(11).u16(-4).u16(6);
        // Action 1 with an empty tooltip string makes unpack supply "Ok"; font index 1 selects
        // FONTS[1].
        head(d, 11, 1, 1, 0, 0).u16(0).u8(0).u8(1).u8(1).u8(0).i32(0xff).str("");
        // A 2 by 3 inventory, so 6 item and amount slots, padded 4 and 5.
        head(d, 12, 2, 0, 2, 3).i32(0).u8(4).u8(5).u8(1).u16(1).u16(10).str("x");
        d.write(new byte[19]);
        // Empty action strings read back as null in actions.
        d.str("Use").str("").str("").str("").str("Drop").str("").str("").u16(0);
        // Action 4 with an empty tooltip string yields "Select".
        head(d, 13, 3, 4, 0, 0).u8(1).i32(0x111111).i32(0x222222).i32(0).i32(0).str("");
        head(d, 14, 4, 5, 0, 0).u8(0).u8(2).u8(1).str("Hi").str("Yo").i32(0x333333).i32(0x444444).i32(0).i32(0).str("Go");
        // Sprite names take the form archive name, comma, image index.
        head(d, 15, 5, 0, 0, 0).str("btn,1").str("");
        head(d, 16, 5, 0, 0, 0).str("btn,1").str("btn,0");
        // Zoom 600 and rotations 32 and 64; action 6 with no tooltip string yields "Continue".
        head(d, 17, 6, 6, 0, 0).u8(2).u8(5).u8(0).u8(3).u8(1).u8(0).u16(600).u16(32).u16(64).str("");
        // A 2 by 2 grid gives 4 slots; padding -2 is written as an unsigned 16-bit value and read
        // back signed.
        head(d, 18, 7, 2, 2, 2).u8(1).u8(3).u8(1).i32(0x555555).u16(-2).u16(4).u8(0).str("A").str("").str("").str("").str("");
        d.str("").str("").u16(0);
        // Image 0 is solid, so it reads as colour 0x123456; image 1 is all zeros.
        byte[][] btn = TestCache.images(new byte[0], new int[] {0x123456}, 0, 2, 3, solid(6), new byte[6]);
        unpack(d, archive("btn.dat", btn[0], "index.dat", btn[1]));

        RSInterface w = get(10);
        // The 65535 marker before id 10 set its parent to 5.
        assertEquals(List.of(5, 100, 50, 300), List.of(w.parentID, w.width, w.height, w.scrollMax));
        assertArrayEquals(new int[] {2}, w.conditionTypes);
        assertArrayEquals(new int[] {3}, w.conditionValues);
        // The script words 5 and 65535 read back as 5 and -1.
        assertArrayEquals(new int[][] {{5, -1}}, w.scripts);
        assertTrue(w.isMouseoverTriggered);
        // The child at x -4 was written as 16 bits and read back signed.
        assertArrayEquals(new int[][] {{11}, {-4}, {6}}, new int[][] {w.children, w.childX, w.childY});

        w = get(11);
        assertEquals(List.of(11, "Ok", FONTS[1], true, false, 0xff), List.of(w.parentID, w.tooltip, w.textDrawingAreas, w.centerText, w.textShadow, w.textColor));
        w = get(12);
        assertEquals(List.of(6, 6, 4, 5), List.of(w.inventoryItemId.length, w.inventoryAmounts.length, w.invSpritePadX, w.invSpritePadY));
        assertArrayEquals(new String[] {"Use", null, null, null, "Drop"}, w.actions);
        w = get(13);
        assertEquals(List.of(true, 0x111111, 0x222222, "Select"), List.of(w.filled, w.textColor, w.secondaryColor, w.tooltip));
        w = get(14);
        assertEquals(List.of("Hi", "Yo", FONTS[2], true, 0x333333, 0x444444, "Go"), List.of(w.message, w.secondaryMessage, w.textDrawingAreas, w.textShadow, w.textColor, w.secondaryColor, w.tooltip));
        // Image 1 of btn is blank, image 0 solid; "btn,1" is read once.
        assertEquals(List.of(2, 3, 0), List.of(get(15).sprite1.myWidth, get(15).sprite1.myHeight, get(15).sprite1.myPixels[0]));
        assertNull(get(15).sprite2);
        assertSame(get(15).sprite1, get(16).sprite1);
        assertEquals(0x123456, get(16).sprite2.myPixels[0]);
        w = get(17);
        assertEquals(List.of(1, 261, 600, 32, 64, "Continue"), List.of(w.mediaType, w.mediaID, w.modelZoom, w.modelRotation1, w.modelRotation2, w.tooltip));
        w = get(18);
        assertEquals(List.of(4, true, FONTS[3], true, 0x555555, -2, 4, "A"), List.of(w.inventoryItemId.length, w.centerText, w.textDrawingAreas, w.textShadow, w.textColor, w.invSpritePadX, w.invSpritePadY, w.actions[0]));
        // Action 2 with an empty string leaves the tooltip null, unlike actions 1, 4 and 6.
        assertNull(w.tooltip);
    }
}
