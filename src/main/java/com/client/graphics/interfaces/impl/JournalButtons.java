package com.client.graphics.interfaces.impl;

import com.client.Rasterizer2D;
import com.client.TextDrawingArea;
import com.client.graphics.interfaces.RSInterface;

/**
 * Draws framed buttons for a fixed set of widget ids from several panels, in place of the default
 * text-button drawing.
 */
public final class JournalButtons {
    private JournalButtons() {}

    /**
     * Tab ids get the selected look. 61336 is left out between the pet tabs because it is a plain
     * text widget.
     */
    public static boolean isTab(int id) {
        return (id >= 61910 && id <= 61912)
                || (id >= 61920 && id <= 61928)
                || (id >= 31036 && id <= 31041)
                || (id >= 61803 && id <= 61805)
                || (id >= 61705 && id <= 61708)
                || id == 61333 || id == 61334 || id == 61335 || id == 61337
                || (id >= 38011 && id <= 38014);
    }

    public static boolean contains(int id) {
        return (id >= 61903 && id <= 61905)
                || id == 61908
                || id == 62102
                || isTab(id)
                || id == 31002 || id == 31005 || id == 31016
                || id == 61807 || id == 61813 || id == 61814
                || (id >= 31007 && id <= 31015)
                || (id >= 31066 && id <= 31155 && (id - 31066) % 3 != 1)
                || (id >= 61709 && id <= 61712)
                || (id >= 61339 && id <= 61344)
                || id == 61222
                || (id >= 38020 && id <= 38024);
    }

    public static boolean draw(RSInterface rsi, int x, int y, boolean hovered) {
        // Runs before the id check, so it fires even when this method draws nothing.
        if (rsi.id == 61803) TeleportMenu.updateContentLayout();
        // A return of false means nothing was drawn here. Only action-type-1 widgets in the list
        // are handled.
        if (!contains(rsi.id) || rsi.atActionType != 1) return false;

        TextDrawingArea font = rsi.textDrawingAreas;
        if (font == null) return false;

        String raw = rsi.message == null ? "" : rsi.message;
        // A leading @or1@ colour tag marks the chosen tab. Tags are removed before drawing.
        boolean selected = isTab(rsi.id) && raw.startsWith("@or1@");
        int fill = selected ? 0x65533B : hovered ? 0x514A3B : 0x39352B;
        int highlight = selected ? 0xC49A55 : hovered ? 0xB0A080 : 0x81745C;
        int shadow = 0x12100C;

        // A one-pixel shadow frame with the fill inset inside it. The top and left edges are
        // light, the bottom and right dark.
        Rasterizer2D.drawBox(x, y, rsi.width, rsi.height, shadow);
        Rasterizer2D.drawBox(x + 1, y + 1, rsi.width - 2, rsi.height - 2, fill);
        Rasterizer2D.drawBox(x + 1, y + 1, rsi.width - 2, 1, highlight);
        Rasterizer2D.drawBox(x + 1, y + 1, 1, rsi.height - 2, highlight);
        Rasterizer2D.drawBox(x + 1, y + rsi.height - 2, rsi.width - 2, 1, 0x211D17);
        Rasterizer2D.drawBox(x + rsi.width - 2, y + 1, 1, rsi.height - 2, 0x211D17);
        if (selected) Rasterizer2D.drawBox(x + 3, y + 4, 2, rsi.height - 8, 0xC49A55);

        // Any @tag@ codes are taken out so the width is measured on the visible text. For example,
        // a 50-pixel label in a 110-wide button starts at x + 30.
        String text = raw.replaceAll("@[a-zA-Z0-9]+@", "");
        int width = font.getTextWidth(text);
        int textX = x + (rsi.width - width) / 2;
        int textY = y + (rsi.height - font.ascent) / 2 + font.ascent;
        font.drawText(true, textX, selected ? 0xFFCF72 : hovered ? 0xFFFFFF : 0xFFB648, text, textY);
        return true;
    }
}
