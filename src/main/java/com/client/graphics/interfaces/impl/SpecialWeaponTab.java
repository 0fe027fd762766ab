/*
 * Builds two combat-style tabs from one layout routine: a two-style tab rooted at 61400 and a
 * three-style tab rooted at 61430. Every child id is derived from the root. Each tab gets a
 * heading, a painted button with a name and stat line per style, an auto-retaliate toggle and two
 * footer lines.
 */
package com.client.graphics.interfaces.impl;

import com.client.Sprite;
import com.client.TextDrawingArea;
import com.client.graphics.interfaces.RSInterface;

public final class SpecialWeaponTab extends RSInterface {

    private SpecialWeaponTab() {
    }

    public static void build(TextDrawingArea[] textDrawingAreas) {
        buildTab(61400, textDrawingAreas,
                new String[]{"Pummel", "Block"},
                new String[]{"Crush / Attack XP", "No attacks / NPC protection"},
                "Block: 20% less NPC damage",
                "Protection starts after 8 ticks.");
        buildTab(61430, textDrawingAreas,
                new String[]{"Scorch", "Flare", "Blaze"},
                new String[]{"Melee / Strength XP", "Ranged / Ranged XP", "Magic / Magic XP"},
                "All modes consume tar.",
                "Equip tar in the ammo slot.");
    }

    private static void buildTab(int root, TextDrawingArea[] f, String[] names,
                                 String[] stats, String note, String detail) {
        RSInterface tab = addInterface(root);
        tab.width = 190;
        tab.height = 261;
        // Slot count is two headings, three per style, and four for the retaliate pair and the
        // footer, plus one for the 61400 tab's extra child 7474; for example 6 + 2 * 3 + 1 = 13
        // for the two-style tab.
        tab.totalChildren(6 + names.length * 3 + (root == 61400 ? 1 : 0));
        addText(root + 1, "Weapon", f, 1, 0xff981f, true);
        tab.child(0, root + 1, 95, 7);
        addText(root + 2, "Choose your combat style", f, 0, 0xb5aa91, true);
        tab.child(1, root + 2, 95, 27);

        int child = 2;
        for (int i = 0; i < names.length; i++) {
            // The two-style tab packs 39-pixel buttons 43 apart (y 45 and 88), which leaves room
            // for child 7474 at 134; the three-style tab uses 43-pixel buttons 51 apart (y 49,
            // 100, 151), ending above the retaliate button at 202.
            int y = root == 61400 ? 45 + i * 43 : 49 + i * 51;
            int height = root == 61400 ? 39 : 43;
            // Per style the ids are root+5+i, root+10+i and root+15+i, so more than five styles
            // would make the id blocks overlap.
            RSInterface button = addConfigButton(root + 5 + i, buttonSprite(false, height), buttonSprite(true, height),
                    "Select " + names[i], i, 43, 1);
            button.parentID = root;
            tab.child(child++, root + 5 + i, 17, y);
            addText(root + 10 + i, names[i], f, 1, 0xff981f, true);
            tab.child(child++, root + 10 + i, 95, y + 5);
            addText(root + 15 + i, stats[i], f, 0, 0xe0d8ca, true);
            tab.child(child++, root + 15 + i, 95, y + 23);
        }

        if (root == 61400) {
            tab.child(child++, 7474, 17, 134);
        }
        RSInterface retaliate = addConfigButton(root + 23, buttonSprite(false, 23), buttonSprite(true, 23),
                "Toggle auto retaliate", 1, 172, 1);
        retaliate.parentID = root;
        tab.child(child++, root + 23, 17, 202);
        addText(root + 24, "Auto retaliate", f, 0, 0xff981f, true);
        tab.child(child++, root + 24, 95, 206);
        addText(root + 20, note, f, 0, 0xff981f, true);
        addText(root + 21, detail, f, 0, 0xb5aa91, true);
        tab.child(child++, root + 20, 95, 229);
        tab.child(child, root + 21, 95, 242);
    }

    private static Sprite buttonSprite(boolean selected) {
        return buttonSprite(selected, 43);
    }

    private static Sprite buttonSprite(boolean selected, int height) {
        int width = 156;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The border test comes first, so the outer pixel ring is always dark; the bevel
                // lights only row 1 and column 1, a top-left edge, and the selected variant swaps
                // in brighter bevel and fill colours.
                boolean border = x == 0 || y == 0 || x == width - 1 || y == height - 1;
                boolean bevel = x == 1 || y == 1;
                pixels[y * width + x] = border ? 0x17140f
                        : bevel ? (selected ? 0xba985c : 0x82775e)
                        : (selected ? 0x665136 : 0x3c382e);
            }
        }
        return new Sprite(pixels, width, height);
    }
}
