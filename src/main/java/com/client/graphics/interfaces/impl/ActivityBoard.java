package com.client.graphics.interfaces.impl;

import com.client.TextDrawingArea;
import com.client.graphics.interfaces.RSInterface;

/**
 * Builds the activity board panel (38000). Its tab and action button ids fall in the ranges
 * JournalButtons checks, so those buttons get its framed drawing.
 */
public final class ActivityBoard extends RSInterface {

	public static void build(TextDrawingArea[] tda) {
		RSInterface root = addInterface(38000);
		root.width = 512;
		root.height = 334;

		addBox(38001, 496, 326, 1, 0, 0x221e1a, 255);
		addText(38003, "ACTIVITY BOARD", tda, 2, 0xff9933, true);
		addText(38002, "Choose an assignment", tda, 1, 0xffffff, true);

		String[] tabs = { "Hourly combat", "Hourly skilling", "Daily", "Weekly" };
		// Tabs 38011-38014 match JournalButtons.isTab. A tab whose text starts with @or1@ is drawn
		// as selected.
		for (int i = 0; i < 4; i++)
			addTextButton(38011 + i, tabs[i], "View " + tabs[i], 0xffffff, 0xff9933, false, false, tda, 0, 110, 22, 0, 0);

		RSInterface list = addInterface(38030);
		list.width = 430;
		list.height = 190;
		// 48 rows on a 17-pixel step from y 4 end at 4 + 48 * 17 = 820.
		list.scrollMax = 820;
		list.totalChildren(48);
		for (int i = 0; i < 48; i++) {
			addText(38040 + i, "", tda, 1, 0xe0d8ca, false);
			list.child(i, 38040 + i, 4, 4 + i * 17);
		}

		String[] actions = { "Difficulty", "Pin tracker", "Travel", "Claim reward", "Close" };
		String[] hints = { "Maximum difficulty for future assignments", "Show or hide this task while playing", "Open the existing teleport menu", "Claim all rewards", "Close" };
		for (int i = 0; i < 5; i++)
			addTextButton(38020 + i, actions[i], hints[i], 0xff9933, 0xffffff, false, false, tda, 0, i == 4 ? 42 : 110, 24, 0, 0);
		addText(38031, "Difficulty applies to future tasks. Completed rewards are held.", tda, 0, 0xaaaaaa, true);
		for (int id = 38095; id <= 38097; id++) addText(id, "", tda, 0, 0xffffff, false);

		// 14 = 3 header pieces + 4 tabs + list + 4 actions + Close + footer.
		root.totalChildren(14);
		root.child(0, 38001, 8, 4);
		root.child(1, 38003, 256, 17);
		root.child(2, 38002, 256, 62);
		// A 119-pixel step puts the tabs at x 24, 143, 262 and 381.
		for (int i = 0; i < 4; i++) root.child(3 + i, 38011 + i, 24 + i * 119, 38);
		root.child(7, 38030, 35, 85);
		for (int i = 0; i < 4; i++) root.child(8 + i, 38020 + i, 24 + i * 119, 282);
		root.child(12, 38024, 453, 12);
		root.child(13, 38031, 256, 311);
	}
}
