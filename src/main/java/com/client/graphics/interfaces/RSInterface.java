package com.client.graphics.interfaces;

import com.client.Buffer;
import com.client.FileArchive;
import com.client.RSFont;
import com.client.Sprite;
import com.client.TextDrawingArea;
import com.client.graphics.interfaces.impl.ActivityBoard;
import com.client.graphics.interfaces.impl.BlackJack;
import com.client.graphics.interfaces.impl.EquipmentGuide;
import com.client.graphics.interfaces.impl.PetPerk;
import com.client.graphics.interfaces.impl.SpecialWeaponTab;
import com.client.graphics.interfaces.impl.TeleportMenu;
import com.client.graphics.interfaces.impl.TopEquipment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A widget (type 0 container, 2 item grid, 3 box, 4 text, 5 sprite, 6 model, 7 item text grid).
 * interfaceCache holds them by id: those of the interfaces archive, then the panels of this
 * repository.
 */
public class RSInterface {

	public static RSInterface[] interfaceCache = new RSInterface[65536];

	public int id, parentID, type, atActionType, width, height, scrollMax, scrollPosition, textColor, secondaryColor,
			mediaType, mediaID, modelZoom, modelRotation1, modelRotation2, msgX, msgY, invSpritePadX, invSpritePadY;
	public String message, tooltip, secondaryMessage;
	public boolean centerText, textShadow, filled, isMouseoverTriggered, interfaceHidden, ignoreConfigClicking,
			newButtonClicking;
	public TextDrawingArea textDrawingAreas;
	public Sprite sprite1, sprite2;
	public int[] conditionTypes, conditionValues, children, childX, childY, inventoryItemId, inventoryAmounts;
	public int[][] scripts;
	public String[] actions;
	/** Called by the client's click handling when the widget is clicked. */
	public Consumer<RSInterface> buttonListener;

	/**
	 * Empties interfaceCache, reads the widgets of the file "data" of the interfaces archive into it,
	 * then builds the panels with fonts. newFonts is not used.
	 */
	public static void unpack(FileArchive interfaces, TextDrawingArea[] fonts, FileArchive media, RSFont[] newFonts) {
		Arrays.fill(interfaceCache, null);
		Map<String, Sprite> sprites = new HashMap<>();
		Buffer in = new Buffer(interfaces.readFile("data"));
		in.u16(); // the highest id: interfaceCache holds every id
		while (in.pos < in.data.length) {
			int parent = in.u16(), id = parent;
			if (id == 65535) {
				parent = in.u16();
				id = in.u16();
			}
			RSInterface rsi = create(id, in.u8());
			int type = rsi.type;
			rsi.parentID = parent;
			rsi.atActionType = in.u8();
			in.u16(); // content type
			rsi.width = in.u16();
			rsi.height = in.u16();
			in.u8(); // opacity
			optionalId(in); // hover trigger
			int conditions = in.u8();
			if (conditions > 0) {
				rsi.conditionTypes = new int[conditions];
				rsi.conditionValues = new int[conditions];
				for (int i = 0; i < conditions; i++) {
					rsi.conditionTypes[i] = in.u8();
					rsi.conditionValues[i] = in.u16();
				}
			}
			int scriptCount = in.u8();
			if (scriptCount > 0) {
				rsi.scripts = new int[scriptCount][];
				for (int i = 0; i < scriptCount; i++) {
					int[] script = rsi.scripts[i] = new int[in.u16()];
					for (int j = 0; j < script.length; j++) {
						script[j] = in.u16();
						if (script[j] == 65535) script[j] = -1;
					}
				}
			}
			if (type == 0) {
				rsi.scrollMax = in.u16();
				rsi.isMouseoverTriggered = in.u8() == 1;
				rsi.totalChildren(in.u16());
				for (int i = 0; i < rsi.children.length; i++)
					rsi.child(i, in.u16(), in.s16(), in.s16());
			}
			if (type == 1) {
				in.u16();
				in.u8();
			}
			if (type == 2 || type == 7) rsi.inventory(); // no bytes: sized width * height
			if (type == 2) {
				in.i32(); // four flags
				rsi.invSpritePadX = in.u8();
				rsi.invSpritePadY = in.u8();
				for (int i = 0; i < 20; i++) {
					if (in.u8() == 1) {
						in.i32(); // x, y
						in.str();
					}
				}
				rsi.actions = actions(in);
			}
			if (type == 3) rsi.filled = in.u8() == 1;
			// Type 7 starts with these text fields too, in the same order; none of the blocks in
			// between reads a byte of a type 7 widget.
			if (type == 1 || type == 4 || type == 7) {
				rsi.centerText = in.u8() == 1;
				rsi.textDrawingAreas = fonts[in.u8()];
				rsi.textShadow = in.u8() == 1;
			}
			if (type == 4) {
				rsi.message = in.str();
				rsi.secondaryMessage = in.str();
			}
			if (type == 1 || type == 3 || type == 4 || type == 7) rsi.textColor = in.i32();
			if (type == 3 || type == 4) {
				rsi.secondaryColor = in.i32();
				in.i32(); // two more colours
				in.i32();
			}
			if (type == 5) {
				rsi.sprite1 = mediaSprite(media, sprites, in.str());
				rsi.sprite2 = mediaSprite(media, sprites, in.str());
			}
			if (type == 6) {
				int model = optionalId(in);
				if (model >= 0) {
					rsi.mediaType = 1;
					rsi.mediaID = model;
				}
				optionalId(in); // second model
				optionalId(in); // animations
				optionalId(in);
				rsi.modelZoom = in.u16();
				rsi.modelRotation1 = in.u16();
				rsi.modelRotation2 = in.u16();
			}
			if (type == 7) {
				rsi.invSpritePadX = in.s16();
				rsi.invSpritePadY = in.s16();
				in.u8(); // flag
				rsi.actions = actions(in);
			}
			int action = rsi.atActionType;
			if (action == 2 || type == 2) {
				in.str();
				in.str();
				in.u16();
			}
			if (action == 1 || action == 4 || action == 5 || action == 6) {
				rsi.tooltip = in.str();
				if (rsi.tooltip.isEmpty()) rsi.tooltip = action == 1 ? "Ok" : action == 6 ? "Continue" : "Select";
			}
		}
		ActivityBoard.build(fonts);
		BlackJack.mainInterface(fonts);
		EquipmentGuide.build(fonts);
		PetPerk.mainInterface(fonts);
		SpecialWeaponTab.build(fonts);
		TeleportMenu.build(fonts);
		TopEquipment.build(fonts);
	}

	/** A u8, and when it is not 0, (it - 1) * 256 + the next u8; -1 when it is 0. */
	private static int optionalId(Buffer in) {
		int high = in.u8();
		return high == 0 ? -1 : (high - 1) * 256 + in.u8();
	}

	/** Five strings, an empty one giving null. */
	private static String[] actions(Buffer in) {
		String[] actions = new String[5];
		for (int i = 0; i < 5; i++) {
			String action = in.str();
			actions[i] = action.isEmpty() ? null : action;
		}
		return actions;
	}

	/** "name,index": that image of the media archive, read once per key; "" gives null. */
	private static Sprite mediaSprite(FileArchive media, Map<String, Sprite> sprites, String key) {
		int comma = key.lastIndexOf(',');
		return key.isEmpty() ? null : sprites.computeIfAbsent(key,
				k -> new Sprite(media, k.substring(0, comma), Integer.parseInt(k.substring(comma + 1))));
	}

	/** A widget of that type, its own parent, stored at id. */
	private static RSInterface create(int id, int type) {
		RSInterface rsi = interfaceCache[id] = new RSInterface();
		rsi.id = rsi.parentID = id;
		rsi.type = type;
		return rsi;
	}

	private void inventory() {
		inventoryItemId = new int[width * height];
		inventoryAmounts = new int[width * height];
	}

	public static RSInterface addInterface(int id) {
		return create(id, 0);
	}

	public void totalChildren(int n) {
		children = new int[n];
		childX = new int[n];
		childY = new int[n];
	}

	public void child(int index, int id, int x, int y) {
		children[index] = id;
		childX[index] = x;
		childY[index] = y;
	}

	public static void setChildren(int n, RSInterface rsi) {
		rsi.totalChildren(n);
	}

	public static void setBounds(int id, int x, int y, int index, RSInterface rsi) {
		rsi.child(index, id, x, y);
	}

	public static void addBox(int id, int width, int height, int borderThickness, int borderColour, int fillColour, int alpha) {
		RSInterface rsi = create(id, 3);
		rsi.width = width;
		rsi.height = height;
		rsi.filled = true;
		rsi.textColor = fillColour;
		rsi.secondaryColor = borderColour;
	}

	public static void addText(int id, String text, TextDrawingArea[] fonts, int font, int colour) {
		addText(id, text, fonts, font, colour, false);
	}

	public static void addText(int id, String text, TextDrawingArea[] fonts, int font, int colour, boolean centered) {
		RSInterface rsi = addText(id, text, colour);
		rsi.textDrawingAreas = fonts[font];
		rsi.centerText = centered;
		rsi.textShadow = true;
	}

	private static RSInterface addText(int id, String text, int colour) {
		RSInterface rsi = create(id, 4);
		rsi.message = text;
		rsi.textColor = colour;
		return rsi;
	}

	public static void addTextButton(int id, String text, String tooltip, int colour, int hoverColour, boolean textShadow,
			boolean centerText, TextDrawingArea[] fonts, int font, int width, int height, int msgX, int msgY) {
		addText(id, text, fonts, font, colour, centerText);
		RSInterface rsi = interfaceCache[id];
		rsi.textShadow = textShadow;
		rsi.atActionType = 1;
		rsi.tooltip = tooltip;
		rsi.secondaryColor = hoverColour;
		rsi.width = width;
		rsi.height = height;
		rsi.msgX = msgX;
		rsi.msgY = msgY;
	}

	/** sprite1 and sprite2 are one sprite. */
	public static void addSprite(int id, int index, String dir) {
		Sprite sprite = imageLoader(index, dir);
		addSprite(id, sprite, sprite, null, 0);
	}

	private static RSInterface addSprite(int id, Sprite sprite1, Sprite sprite2, String tooltip, int actionType) {
		RSInterface rsi = create(id, 5);
		rsi.sprite1 = sprite1;
		rsi.sprite2 = sprite2;
		rsi.tooltip = tooltip;
		rsi.atActionType = actionType;
		return rsi;
	}

	public static void configHoverButton(int id, String tooltip, String dir, int sprite, int hoverSprite, int activeSprite,
			int activeHoverSprite, boolean active, int group) {
		addSprite(id, imageLoader(sprite, dir), imageLoader(hoverSprite, dir), tooltip, 1);
	}

	public static void addInputField(int id, int maxLength, int colour, String text, int width, int height,
			boolean asterisks, boolean updatesEveryInput) {
		RSInterface rsi = addText(id, text, colour);
		rsi.width = width;
		rsi.height = height;
	}

	/** sprite2 shows while the setting equals value. */
	public static RSInterface addConfigButton(int id, Sprite sprite1, Sprite sprite2, String tooltip, int value, int setting,
			int actionType) {
		RSInterface rsi = addSprite(id, sprite1, sprite2, tooltip, actionType);
		rsi.conditionTypes = new int[] {1};
		rsi.conditionValues = new int[] {value};
		rsi.scripts = new int[][] {{5, setting, 0}};
		return rsi;
	}

	public static void addToItemGroup(int id, int columns, int rows, int padX, int padY, boolean actionsEnabled,
			String action1, String action2, String action3, String action4, String action5) {
		itemGroup(id, columns, rows, padX, padY, false, false);
		interfaceCache[id].actions = new String[] {action1, action2, action3, action4, action5};
	}

	public static void itemGroup(int id, int columns, int rows, int padX, int padY, boolean dragEnabled, boolean usableItems) {
		RSInterface rsi = create(id, 2);
		rsi.width = columns;
		rsi.height = rows;
		rsi.inventory();
		rsi.invSpritePadX = padX;
		rsi.invSpritePadY = padY;
	}

	public static Sprite imageLoader(int index, String dir) {
		return new Sprite(dir + index);
	}

	public static RSInterface get(int id) {
		return interfaceCache[id];
	}

	public void setHidden(boolean hidden) {
		interfaceHidden = hidden;
	}
}
