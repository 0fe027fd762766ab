package com.client.graphics.interfaces.impl;

import com.client.Client;
import com.client.TextDrawingArea;
import com.client.graphics.interfaces.RSInterface;

/**
 * Builds the companion journal (61200). Tabs 61333-61335 and 61337, buttons 61339-61344 and Close
 * 61222 are drawn by JournalButtons.
 */
public class PetPerk extends RSInterface {

	public static final int widgetId = 61200;
	
	
	public static void mainInterface(TextDrawingArea[] tda) {
		RSInterface rsi = addInterface(widgetId);
		rsi.width = 512;
		rsi.height = 334;

		// 2235930 is 0x221E1A, the same background colour the other boards use.
		addBox(61201, 496, 326, 1, 0, 2235930, 255);
		addText(61202, "COMPANION JOURNAL", tda, 2, 0xff9933, true);
		addText(61216, "Loading companions...", tda, 1, 0xffffff, true);
		addText(61223, "", tda, 0, 0xaaaaaa, true);
		addBox(61225, 446, 1, 0, 0, 0x594634, 255);

		RSInterface list = addInterface(61224);
		list.width = 430;
		list.height = 176;
		// The last of the 64 rows below ends at 1138 + 17 = 1155.
		list.scrollMax = 1155;
		list.totalChildren(64);
		for (int i = 0; i < 64; i++) {
			// Rows are 17 high on an 18-pixel step, so the last of the 64 rows starts at y 4 + 63
			// * 18 = 1138.
			addTextButton(61269 + i, "", "Inspect companion", 0xe0d8ca, 0xffffff, false, false, tda, 1, 420, 17, 0, 0);
			list.child(i, 61269 + i, 4, 4 + i * 18);
		}

		for (int id = 61211; id <= 61215; id++) addText(id, "", tda, 1, 0xffffff, false);
		addTextButton(61222, "Close", "Close", 0xff9933, 0xffffff, false, false, tda, 0, 42, 22, 0, 0);
		get(61222).buttonListener = button -> Client.closeInterface();

		addText(61226, "Search: ::pet name | Pin a pet, then compare another.", tda, 0, 0xaaaaaa, true);
		String[] tabs = { "Browse", "Progress", "Perks", "Compare" };
		int[] tabIds = { 61333, 61334, 61335, 61337 };
		addText(61336, "", tda, 1, 0xffffff, false);
		for (int i = 0; i < tabs.length; i++) addTextButton(tabIds[i], tabs[i], "View " + tabs[i], 0xffffff, 0xff9933, false, false, tda, 1, 108, 22, 0, 0);
		String[] buttons = { "Previous", "Next", "All", "All roles", "Pin" };
		String[] tips = { "Previous page or companion", "Next page or companion", "Filter All / Owned / Missing", "Filter All / Combat / Skilling / Utility", "Pin selected companion for comparison" };
		for (int i = 0; i < buttons.length; i++) addTextButton(61339 + i, buttons[i], tips[i], 0xff9933, 0xffffff, false, false, tda, 0, 84, 24, 0, 0);
		addTextButton(61344, "XP tracker: On", "Show / hide companion XP tracker", 0xff9933, 0xffffff, false, false, tda, 0, 110, 22, 0, 0);
		for (int id = 61345; id <= 61348; id++) addText(id, "", tda, 0, 0xffffff, false);

		// Child slots are set by index, so setting child 17 first is harmless. All 18 indices
		// (0-17) must be filled.
		rsi.totalChildren(18);
		rsi.child(17, 61344, 30, 12);
		rsi.child(0, 61201, 8, 4);
		rsi.child(1, 61202, 256, 17);
		rsi.child(2, 61216, 256, 41);
		rsi.child(3, 61223, 256, 61);
		rsi.child(4, 61225, 33, 99);
		rsi.child(5, 61224, 35, 105);
		rsi.child(6, 61226, 256, 313);
		rsi.child(7, 61222, 453, 12);
		// A 115-pixel step puts the tabs at x 30, 145, 260 and 375.
		for (int i = 0; i < 4; i++) rsi.child(8 + i, tabIds[i], 30 + i * 115, 77);
		// Buttons are 84 wide on an 89-pixel step, which leaves 5-pixel gaps. Child 17 holds 61344
		// because this loop covers only 61339-61343.
		for (int i = 0; i < 5; i++) rsi.child(12 + i, 61339 + i, 32 + i * 89, 286);
	}
}
