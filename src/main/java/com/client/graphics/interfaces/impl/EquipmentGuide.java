package com.client.graphics.interfaces.impl;

import com.client.TextDrawingArea;
import com.client.graphics.interfaces.RSInterface;

/**
 * Builds the equipment guide panel (61700). The tab ids 61705-61708 and buttons 61709-61712 and
 * 61904 fall in JournalButtons ranges.
 */
public final class EquipmentGuide extends RSInterface {

    private EquipmentGuide() {}

    public static void build(TextDrawingArea[] tda) {
        RSInterface root = addInterface(61700);
        root.width = 512;
        root.height = 334;

        addBox(61701, 496, 326, 1, 0x000000, 0x221e1a, 255);
        addText(61702, "EQUIPMENT GUIDE", tda, 2, 0xff9933, true);

        String[] tabs = {"Combat", "Special", "Ammo", "Sets"};
        for (int i = 0; i < tabs.length; i++) {
            addButton(61705 + i, tabs[i], "View " + tabs[i], tda, 106);
        }

        addButton(61709, "Equipment stats", "Back to equipment stats", tda, 136);
        addButton(61710, "Refresh", "Refresh equipped gear and current values", tda, 106);
        addButton(61711, "Close", "Close", tda, 60);
        addButton(61712, "Equipment Guide", "Weapon, ammo and set information", tda, 206);
        addButton(61904, "Top gear", "Top equipment by combat style and slot", tda, 95);
        addText(61713, "Details reflect equipped items. Refresh after changes.", tda, 0, 0xaaaaaa, true);

        RSInterface list = addInterface(61715);
        list.width = 446;
        list.height = 195;
        // 64 rows on a 15-pixel step span 64 * 15 = 960.
        list.scrollMax = 960;
        list.totalChildren(64);
        for (int i = 0; i < 64; i++) {
            addText(61720 + i, "", tda, 0, 0xe0d8ca, false);
            list.child(i, 61720 + i, 3, i * 15);
        }

        // 12 = box + title + 4 tabs + list + footer + 4 bottom buttons.
        root.totalChildren(12);
        root.child(0, 61701, 8, 4);
        root.child(1, 61702, 256, 17);
        // A 113-pixel step puts the tabs at x 27, 140, 253 and 366.
        for (int i = 0; i < tabs.length; i++) root.child(2 + i, 61705 + i, 27 + i * 113, 43);
        root.child(6, 61715, 29, 79);
        root.child(7, 61713, 256, 283);
        root.child(8, 61709, 27, 302);
        root.child(9, 61710, 174, 302);
        root.child(10, 61711, 425, 302);
        root.child(11, 61904, 291, 302);
    }

    /**
     * Every guide button shares these colours and a 22-pixel height. Only the width changes.
     */
    private static void addButton(int id, String text, String hover, TextDrawingArea[] tda, int width) {
        addTextButton(id, text, hover, 0xff9933, 0xffffff, false, false, tda, 0, width, 22, 0, 0);
    }
}
