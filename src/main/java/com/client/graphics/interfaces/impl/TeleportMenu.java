/*
 * Builds the teleport window under root 31000: category and tab buttons, a 30-row destination
 * list, and drops, guide and favourites panels. The drops and guide panels share one position;
 * guide and favourites start hidden. Once build has run, ensureDropSlot grows the drop item grid
 * on demand. updateContentLayout moves and resizes the drops and guide panels from the selector
 * row's flags. Both return without change if the interfaces they read are absent.
 */
package com.client.graphics.interfaces.impl;

import com.client.TextDrawingArea;
import com.client.graphics.interfaces.RSInterface;

import java.util.Arrays;

public final class TeleportMenu extends RSInterface {

    private TeleportMenu() {
    }

    /**
     * Grows the 31018 drop grid, seven slots per row, so that index slot fits; slots out of range
     * or already in range leave it unchanged. For slot 29, rows = 36 / 7 = 5, giving 35 entries
     * for indices 0 to 34; Arrays.copyOf zero-fills the new entries, and height is set to the row
     * count.
     */
    public static void ensureDropSlot(int slot) {
        if (slot < 0 || slot >= 0xffff) {
            return;
        }
        RSInterface grid = interfaceCache[31018];
        if (grid == null || slot < grid.inventoryItemId.length) {
            return;
        }
        int rows = (slot + 7) / 7;
        grid.inventoryItemId = Arrays.copyOf(grid.inventoryItemId, rows * 7);
        grid.inventoryAmounts = Arrays.copyOf(grid.inventoryAmounts, rows * 7);
        grid.height = rows;
    }

    public static void build(TextDrawingArea[] f) {
        final int root = 31000;
        RSInterface frame = addInterface(root);
        frame.width = 512;
        frame.height = 334;

        addBox(61800, 496, 326, 1, 0x73664c, 0x221e1a, 0xff);
        addBox(61801, 308, 252, 1, 0x73664c, 0x302b23, 0xff);
        addText(31003, "Valterex Teleports", f, 2, 0xffcc55, true);
        button(31002, "X", "Close", 32, f);
        addText(31006, "Destinations", f, 0, 0xffcc55, false);
        addText(61802, "Choose a destination", f, 1, 0xffcc55, true);

        String[] categories = {"Monsters", "Bosses", "Minigames", "Dungeons", "Wilderness", "Cities"};
        for (int i = 0; i < categories.length; i++) {
            button(31036 + i, categories[i], "Browse " + categories[i], 78, f);
        }
        String[] tabs = {"Drops", "Guide", "Favourites"};
        for (int i = 0; i < tabs.length; i++) {
            button(61803 + i, tabs[i], "View " + tabs[i], 94, f);
        }

        button(61807, "Collection log", "View collection progress", 292, f);
        button(31016, "Teleport", "Teleport to selected destination", 144, f);
        button(31005, "Previous", "Repeat previous teleport", 144, f);

        RSInterface list = addInterface(31065);
        list.width = 154;
        list.height = 230;
        list.scrollMax = 630;
        list.totalChildren(90);
        // Each row takes three consecutive ids from 31066 (select button, label, favourite toggle)
        // on a 21-pixel step, so 30 rows fill exactly the 630-pixel scroll height and the last id
        // is 31155.
        for (int i = 0; i < 30; i++) {
            int id = 31066 + i * 3;
            button(id, "", "Select destination", 132, f);
            addText(id + 1, "", f, 0, 0xffcc88, false);
            button(id + 2, "+", "Add or remove favourite", 18, f);
            list.child(i * 3, id, 0, i * 21);
            list.child(i * 3 + 1, id + 1, 3, i * 21 + 5);
            list.child(i * 3 + 2, id + 2, 134, i * 21);
        }

        RSInterface guide = addInterface(61810);
        guide.width = 280;
        guide.height = 114;
        // 48 guide lines on a 15-pixel step span 48 * 15 = 720.
        guide.scrollMax = 720;
        guide.totalChildren(48);
        for (int i = 0; i < 48; i++) {
            addText(61820 + i, "", f, 0, 0xe0d8ca, false);
            guide.child(i, 61820 + i, 3, i * 15);
        }

        RSInterface drops = addInterface(31017);
        drops.width = 280;
        drops.height = 114;
        drops.scrollMax = 1100;
        drops.totalChildren(2);
        // The item grid and text 61817 sit at the same offset, so the drops panel shows both in
        // one place.
        addToItemGroup(31018, 7, 29, 8, 5, true, null, null, null, null, null);
        drops.child(0, 31018, 2, 3);
        addText(61817, "", f, 0, 0xe0d8ca, false);
        drops.child(1, 61817, 2, 3);

        RSInterface selector = addInterface(61816);
        selector.width = 292;
        selector.height = 23;
        selector.totalChildren(3);
        // The 24-pixel arrows sit at x 0 and 268, ending at the 292-pixel selector width, and the
        // label is centred at x 146.
        button(61813, "<", "Previous monster", 24, f);
        button(61814, ">", "Next monster", 24, f);
        addText(61815, "", f, 0, 0xffcc88, true);
        selector.child(0, 61813, 0, 0);
        selector.child(1, 61814, 268, 0);
        selector.child(2, 61815, 146, 5);

        RSInterface favourites = addInterface(61811);
        favourites.width = 280;
        favourites.height = 141;
        favourites.scrollMax = 240;
        favourites.totalChildren(10);
        addText(61812, "Use + beside a destination to save it.", f, 0, 0xe0d8ca, false);
        favourites.child(9, 61812, 0, 0);
        // Favourite rows start at y 24 below the hint text and step 24 pixels; the ninth ends at
        // 216 + 21 = 237, inside the 240 scroll height.
        for (int i = 0; i < 9; i++) {
            button(31007 + i, "", "Select favourite destination", 276, f);
            favourites.child(i, 31007 + i, 0, 24 + i * 24);
        }

        guide.isMouseoverTriggered = true;
        drops.isMouseoverTriggered = false;
        favourites.isMouseoverTriggered = true;
        guide.interfaceHidden = true;
        favourites.interfaceHidden = true;

        // There are 23 slots: 3 header children, 6 categories, 4 list and panel pieces, 3 tabs and
        // 7 content and action children.
        frame.totalChildren(23);
        int c = 0;
        frame.child(c++, 61800, 8, 4);
        frame.child(c++, 31003, 256, 13);
        frame.child(c++, 31002, 463, 12);
        for (int i = 0; i < categories.length; i++) {
            frame.child(c++, 31036 + i, 16 + i * 80, 38);
        }
        frame.child(c++, 31006, 18, 68);
        frame.child(c++, 31065, 18, 86);
        frame.child(c++, 61801, 188, 64);
        frame.child(c++, 61802, 342, 68);
        for (int i = 0; i < tabs.length; i++) {
            frame.child(c++, 61803 + i, 196 + i * 98, 88);
        }
        frame.child(c++, 61816, 196, 115);
        // Guide and drops share position 196,142; updateContentLayout finds them by id to move
        // them, so it does not depend on their slot order.
        frame.child(c++, 61810, 196, 142);
        frame.child(c++, 31017, 196, 142);
        frame.child(c++, 61811, 196, 115);
        frame.child(c++, 61807, 196, 262);
        frame.child(c++, 31016, 196, 290);
        frame.child(c, 31005, 344, 290);
    }

    public static void updateContentLayout() {
        RSInterface frame = interfaceCache[31000];
        RSInterface selector = interfaceCache[61816];
        if (frame == null || selector == null || frame.children == null) {
            return;
        }
        // When the selector row is hidden or flagged, the panels move up to its y of 115 and grow
        // to 141 pixels; otherwise they sit at 142 with 114. Both keep the same bottom edge, since
        // 115 + 141 = 142 + 114 = 256.
        boolean explainerVisible = selector.interfaceHidden || selector.isMouseoverTriggered;
        int y = explainerVisible ? 115 : 142;
        int contentHeight = explainerVisible ? 141 : 114;
        for (int i = 0; i < frame.children.length; i++) {
            int id = frame.children[i];
            if (id == 31017 || id == 61810) {
                RSInterface content = interfaceCache[id];
                if (content != null) {
                    frame.childY[i] = y;
                    content.height = contentHeight;
                    // scrollMax never drops below the view height, and the position is clamped to
                    // 0..scrollMax - height; for example, a height of 141 with scrollMax 720 caps
                    // a position of 650 at 579.
                    content.scrollMax = Math.max(contentHeight, content.scrollMax);
                    content.scrollPosition = Math.max(0,
                            Math.min(content.scrollPosition, content.scrollMax - contentHeight));
                }
            }
        }
    }

    private static void button(int id, String text, String tip, int w,
                               TextDrawingArea[] f) {
        addTextButton(id, text, tip, 0xffcc88, 0xffffff, false, false,
                f, 0, w, 21, 0, 0);
    }
}
