/*
 * Checks that unpacking an interface archive whose data holds only a zero header, with no media
 * archive, still builds the hand-made panels, and that their helpers behave. A static temporary
 * directory gets two blackjack sprite PNGs and Sprite.location is pointed at it once before all
 * tests, so later lookups of blackjack sprites resolve there. Before each test the archive is
 * unpacked again, which rebuilds every widget so that moves, hidden flags or grown grids from one
 * test cannot reach the next. Tests then call panel code such as BlackJack, TeleportMenu and
 * JournalButtons and read back widget fields, Client state or raster pixels.
 */
package com.client.graphics.interfaces;

import com.client.Client;
import com.client.Rasterizer2D;
import com.client.Sprite;
import com.client.TestCache.Out;
import com.client.graphics.interfaces.impl.BlackJack;
import com.client.graphics.interfaces.impl.JournalButtons;
import com.client.graphics.interfaces.impl.TeleportMenu;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;

import static com.client.graphics.interfaces.RSInterface.get;
import static org.junit.jupiter.api.Assertions.*;

class PanelsTest {
    /**
     * Static, so JUnit makes one directory for the whole class; writeSprites fills it before any
     * test runs.
     */
    @TempDir
    static Path sprites;

    /** Blackjack sprites 3 and 4 (the Close button) are 3 and 4 pixels wide; the others are missing. */
    @BeforeAll
    static void writeSprites() throws Exception {
        Files.createDirectories(sprites.resolve("Interfaces/blackjack"));
        // The loop value is both the width and the file number, so sprite3.png is 3 pixels wide
        // and sprite4.png 4; the Close button's sprites are checked against these widths below.
        for (int i = 3; i <= 4; i++) ImageIO.write(new BufferedImage(i, 1, BufferedImage.TYPE_INT_RGB), "png", sprites.resolve("Interfaces/blackjack/sprite" + i + ".png").toFile());
        // The separator is appended so the path works as a directory prefix for the relative
        // sprite names.
        Sprite.location = sprites + File.separator;
    }

    @BeforeEach
    void unpack() {
        // The zero header gives no cache widgets and the null media archive gives no cache images,
        // so every widget checked here comes from the panels built during unpack.
        RSInterfaceTest.unpack(new Out().u16(0), null);
    }

    /** Asserts child index of parent is id at (x, y). */
    static void child(int parent, int index, int id, int x, int y) {
        RSInterface p = get(parent);
        // Comparing the three values as one list reports id and position together when any of them
        // differs.
        assertEquals(List.of(id, x, y), List.of(p.children[index], p.childX[index], p.childY[index]), parent + " child " + index);
    }

    /**
     * Each row checks one parent's child count and one child; for example {38000, 14, 12, 38024,
     * 453, 12} means 38000 has 14 children and child 12 is 38024 at (453, 12). The card 60953
     * starts at (-200, -200), and 61400's child 8 is 7474, an id outside that panel's own range.
     */
    @Test
    void unpackBuildsEveryPanel() {
        // parent, child count, then one child: index, id, x, y
        int[][] layouts = {{38000, 14, 12, 38024, 453, 12}, {38030, 48, 47, 38087, 4, 803}, {60950, 77, 3, 60953, -200, -200},
                {61500, 16, 15, 61516, 18, 216}, {61700, 12, 11, 61904, 291, 302}, {61715, 64, 63, 61783, 3, 945},
                {61200, 18, 17, 61344, 30, 12}, {61224, 64, 63, 61332, 4, 1138}, {61400, 13, 8, 7474, 17, 134},
                {61430, 15, 11, 61453, 17, 202}, {31000, 23, 18, 31017, 196, 142}, {31065, 90, 89, 31155, 134, 609},
                {61811, 10, 9, 61812, 0, 0}, {61900, 20, 19, 61908, 20, 310}, {61940, 80, 79, 62047, 6, 844},
                {62100, 18, 0, 61901, 8, 4}};
        for (int[] l : layouts) {
            assertEquals(l[1], get(l[0]).children.length, l[0] + " children");
            child(l[0], l[2], l[3], l[4], l[5]);
        }
        // Each list scrolls to the end of its last row.
        assertEquals(List.of(820, 1155, 960, 720), List.of(get(38030).scrollMax, get(61224).scrollMax, get(61715).scrollMax, get(61810).scrollMax));

        // One widget of each kind: a filled box, a title, a button, an input field, a config
        // sprite, the item grid and the blackjack Close sprite.
        RSInterface box = get(61800), text = get(38003), button = get(61222), input = get(61505), config = get(61405), grid = get(31018), close = get(60952);
        assertEquals(List.of(3, true, 496, 326, 0x221e1a, 0x73664c), List.of(box.type, box.filled, box.width, box.height, box.textColor, box.secondaryColor));
        assertEquals(List.of(4, "ACTIVITY BOARD", RSInterfaceTest.FONTS[2], 0xff9933, true, true), List.of(text.type, text.message, text.textDrawingAreas, text.textColor, text.centerText, text.textShadow));
        assertEquals(List.of(4, 1, "Close", "Close", 0xffffff, 42, 22, false), List.of(button.type, button.atActionType, button.message, button.tooltip, button.secondaryColor, button.width, button.height, button.textShadow));
        assertEquals(List.of(4, "0", 0xffffff, 110, 22), List.of(input.type, input.message, input.textColor, input.width, input.height));
        assertEquals(List.of(5, 1, "Select Pummel", 61400, 39), List.of(config.type, config.atActionType, config.tooltip, config.parentID, config.sprite1.myHeight));
        // One condition of type 1 against value 0, driven by a single script {5, 43, 0}.
        assertArrayEquals(new int[][] {{1}, {0}, {5, 43, 0}}, new int[][] {config.conditionTypes, config.conditionValues, config.scripts[0]});
        // The grid is 7 wide and 29 high, so it holds 7 * 29 = 203 item slots.
        assertEquals(List.of(2, 7, 29, 203, 8, 5, 5), List.of(grid.type, grid.width, grid.height, grid.inventoryItemId.length, grid.invSpritePadX, grid.invSpritePadY, grid.actions.length));
        assertEquals(List.of(2, 1, 1), List.of(get(61951).type, get(61951).inventoryAmounts.length, get(61951).width));
        // The widths 3 and 4 come from the two PNGs written in writeSprites, which shows the Close
        // sprites load from Sprite.location.
        assertEquals(List.of(5, 1, "Close Interfaces", 3, 4), List.of(close.type, close.atActionType, close.tooltip, close.sprite1.myWidth, close.sprite2.myWidth));
        // Widget 60951 uses one sprite object for both of its states.
        assertSame(get(60951).sprite1, get(60951).sprite2);
        assertTrue(get(60951).sprite1.advancedSprite && get(60953).interfaceHidden);
    }

    @Test
    void blackJackClearMovesCardsOffAndResetsTheirSprites() {
        // Moves 60953 to (50, 60) within parent 60950, where it is child 3, as the next check
        // confirms.
        InterfaceAnimations.moveInterface(60950, 60953, -1, -1, 50, 60, 16, true);
        child(60950, 3, 60953, 50, 60);
        get(60953).sprite1 = get(60953).sprite2 = null;
        // Clearing must both put the card back at (-200, -200) and reassign the sprites nulled
        // just above.
        BlackJack.clearInterfaceForNextGame();
        child(60950, 3, 60953, -200, -200);
        assertNotNull(get(60953).sprite1);
        assertNotNull(get(60953).sprite2);
    }

    @Test
    void blackJackOpensAndPetPerkCloses() {
        // BlackJack.open and the button listener read and write the client's interface ids, so a
        // Client instance must exist first.
        Client.instance = new Client();
        BlackJack.open();
        assertEquals(List.of(60950, 61500), List.of(Client.instance.openInterfaceId, Client.instance.invOverlayInterfaceID));
        get(61222).buttonListener.accept(get(61222));
        // Running the Close button's listener resets both the open interface and the inventory
        // overlay to -1.
        assertEquals(List.of(-1, -1), List.of(Client.instance.openInterfaceId, Client.instance.invOverlayInterfaceID));
    }

    @Test
    void teleportDropGridGrowsInWholeRows() {
        RSInterface grid = get(31018);
        grid.inventoryItemId[202] = 995;
        // Slot 209 is past the 203-slot grid, so it grows by whole 7-wide rows to 210 slots (30
        // rows), keeping the item already in slot 202.
        TeleportMenu.ensureDropSlot(209);
        assertEquals(List.of(210, 210, 30, 995), List.of(grid.inventoryItemId.length, grid.inventoryAmounts.length, grid.height, grid.inventoryItemId[202]));
        // A slot that already exists leaves the grid at 210; it never shrinks.
        TeleportMenu.ensureDropSlot(3);
        assertEquals(210, grid.inventoryItemId.length);
    }

    @Test
    void teleportContentTakesTheHiddenSelectorRow() {
        get(61816).setHidden(true);
        get(61810).scrollPosition = 700;
        get(31017).scrollPosition = 2000;
        // With selector 61816 hidden, both content lists move up into its row, from y 142 to 115.
        TeleportMenu.updateContentLayout();
        child(31000, 17, 61810, 196, 115);
        child(31000, 18, 31017, 196, 115);
        // Scroll positions are clamped to scrollMax minus height: 720 - 141 = 579 and 1100 - 141 =
        // 959.
        assertEquals(List.of(141, 720, 579), List.of(get(61810).height, get(61810).scrollMax, get(61810).scrollPosition));
        assertEquals(List.of(141, 1100, 959), List.of(get(31017).height, get(31017).scrollMax, get(31017).scrollPosition));
    }

    @Test
    void journalButtonDrawsFrameAndLabel() {
        // A 60-wide, 30-high raster, so the pixel at (x, y) is raster[y * 60 + x].
        int[] raster = new int[60 * 30];
        Rasterizer2D.initDrawingArea(30, 60, raster);
        // draw returns true when it painted the widget.
        assertTrue(JournalButtons.draw(get(61222), 4, 2, false));
        // 42x22 at (4, 2): shadow corner, light top edge, fill; "Close" is 20 wide, so it starts at
        // x 15 with its 5-pixel glyphs on rows 10 to 14, its shadow one pixel lower right.
        assertEquals(List.of(0x12100c, 0x81745c, 0x39352b, 0xffb648, 0), List.of(raster[2 * 60 + 4], raster[3 * 60 + 10], raster[12 * 60 + 8], raster[10 * 60 + 15], raster[15 * 60 + 16]));
        // 61223 is not a widget JournalButtons draws, so the call returns false.
        assertFalse(JournalButtons.draw(get(61223), 4, 2, false));
    }
}
