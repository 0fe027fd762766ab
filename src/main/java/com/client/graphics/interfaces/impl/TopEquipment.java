/*
 * Builds the top equipment rankings window at ROOT and a separate help window at 62100 that
 * explains the ranking score. The rankings frame has three style buttons across the top and nine
 * slot buttons down the left. Its scroll panel holds ten result rows, each a background box, a
 * one-slot item group and six text lines that start empty. buildHelp runs at the end of build and
 * lists the rankings background ROOT + 1 as its own first child.
 */
package com.client.graphics.interfaces.impl;

import com.client.TextDrawingArea;
import com.client.graphics.interfaces.RSInterface;

public final class TopEquipment extends RSInterface {

    public static final int ROOT = 61900;
    public static final int SCROLL = 61940;
    /**
     * Rows take ids from FIRST_ROW + row * 10 upward, using eight of each ten: box, item, title
     * and five text lines.
     */
    public static final int FIRST_ROW = 61950;

    private TopEquipment() {
    }

    public static void build(TextDrawingArea[] f) {
        final int r = ROOT;
        RSInterface frame = addInterface(r);
        frame.width = 512;
        frame.height = 334;
        addBox(r + 1, 496, 326, 1, 0x73664c, 0x221e1a, 0xff);
        addText(r + 2, "TOP EQUIPMENT", f, 2, 0xffcc72, true);
        button(r + 3, "Close", 54, f);
        button(r + 5, "How ranked", 105, f);

        addText(r + 6, "Melee / Helmets", f, 1, 0xffcc72, false);
        addText(r + 7, "Top 10 by gear score - select a slot", f, 0, 0xbab09a, false);
        String[] styles = {"Melee", "Ranged", "Magic"};
        String[] slots = {"Helmets", "Body", "Legs", "Boots", "Gloves", "Jewelry", "Cape", "Weapon", "Shield"};
        for (int i = 0; i < styles.length; i++) {
            button(r + 10 + i, styles[i], 104, f);
        }
        for (int i = 0; i < slots.length; i++) {
            button(r + 20 + i, slots[i], 105, f);
        }

        RSInterface scroll = addInterface(SCROLL);
        scroll.width = 350;
        scroll.height = 218;
        scroll.scrollMax = 860;
        scroll.totalChildren(80);
        for (int row = 0; row < 10; row++) {
            int id = FIRST_ROW + row * 10;
            // Rows are 86 pixels apart with 82-pixel boxes, so ten rows make up the 860-pixel
            // scroll height with a 4-pixel gap between them; even rows get the lighter fill.
            int y = row * 86;
            addBox(id, 347, 82, 1, 0x514936, row % 2 == 0 ? 0x302b23 : 0x29251e, 0xff);
            itemGroup(id + 1, 1, 1, 0, 0, false, false);
            addText(id + 2, "", f, 0, 0xffcc72, false);
            for (int line = 3; line <= 7; line++) {
                addText(id + line, "", f, 0, 0xe0d8ca, false);
            }
            scroll.child(row * 8, id, 0, y);
            scroll.child(row * 8 + 1, id + 1, 5, y + 6);
            scroll.child(row * 8 + 2, id + 2, 42, y + 5);
            for (int line = 3; line <= 7; line++) {
                scroll.child(row * 8 + line, id + line, line == 3 ? 42 : 6, y + 5 + (line - 2) * 13);
            }
        }

        // There are 20 slots: box, title, close, 3 styles, 9 slots, 4 labels and panels, and the
        // gear guide button.
        frame.totalChildren(20);
        int c = 0;
        frame.child(c++, r + 1, 8, 4);
        frame.child(c++, r + 2, 241, 14);
        frame.child(c++, r + 3, 442, 11);
        for (int i = 0; i < styles.length; i++) {
            frame.child(c++, r + 10 + i, 139 + i * 112, 40);
        }
        for (int i = 0; i < slots.length; i++) {
            // Slot buttons step 27 pixels, so the ninth ends at 256 + 22 = 278, above the How
            // ranked button at 286.
            frame.child(c++, r + 20 + i, 20, 40 + i * 27);
        }
        frame.child(c++, r + 6, 139, 68);
        frame.child(c++, SCROLL, 139, 85);
        frame.child(c++, r + 5, 20, 286);
        frame.child(c++, r + 7, 139, 311);
        button(r + 8, "Gear guide", 105, f);
        frame.child(c, r + 8, 20, 310);
        buildHelp(f);
    }

    private static void buildHelp(TextDrawingArea[] f) {
        final int help = 62100;
        RSInterface frame = addInterface(help);
        frame.width = 512;
        frame.height = 334;
        addText(help + 1, "HOW GEAR IS RANKED", f, 2, 0xffcc72, true);
        button(help + 2, "Back to rankings", 130, f);
        String[] lines = {
                "A general stat score, not a damage-per-second simulation.",
                "Offence = accuracy + 4 x damage bonus.",
                "Melee uses the highest stab, slash or crush bonus.",
                "Ranged uses ranged strength; Magic uses magic damage %.",
                "Weapons: offence x 4 / listed attack speed (ticks).",
                "Defence: +0.15 x average defence. Prayer: +2 per point.",
                "Specials add up to 30% of offence, using registered",
                "accuracy, damage multipliers and energy cost.",
                "Spec boost = min(30%, (5% + positive multiplier gains",
                "x 10%) x 50 / energy cost %). No spec means no boost.",
                "Multi-hit, healing, drains and passive/set effects are not",
                "scored. Target, spells and ammo can change the best choice.",
                "Jewelry includes necklaces and rings, labeled by slot.",
                "Broken/noted/owner-only gear excluded; names combined.",
                "Uses server equipment data, including custom items."
        };
        // Slots are the background, the title, one per text line and the back button last; 15
        // lines end at y 47 + 14 * 15 = 257.
        frame.totalChildren(lines.length + 3);
        // Reuses the background box of the rankings interface
        frame.child(0, ROOT + 1, 8, 4);
        frame.child(1, help + 1, 256, 17);
        for (int i = 0; i < lines.length; i++) {
            addText(help + 10 + i, lines[i], f, 0, 0xe0d8ca, false);
            frame.child(i + 2, help + 10 + i, 25, 47 + i * 15);
        }
        frame.child(lines.length + 2, help + 2, 191, 298);
    }

    /**
     * The label doubles as the tooltip, and every button built here is 22 pixels tall.
     */
    private static void button(int id, String text, int width, TextDrawingArea[] f) {
        addTextButton(id, text, text, 0xffb648, 0xffffff, false, false,
                f, 0, width, 22, 0, 0);
    }
}
