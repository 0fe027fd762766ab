package com.client.graphics.interfaces.impl;

import com.client.Client;
import com.client.TextDrawingArea;
import com.client.graphics.interfaces.InterfaceAnimations;
import com.client.graphics.interfaces.RSInterface;

import java.util.stream.IntStream;

/**
 * Builds the blackjack table (60950) and its sidebar (61500). Child counts are fixed, so adding a
 * widget means raising setChildren.
 */
public class BlackJack extends RSInterface {

	private static final BlackJack INSTANCE = new BlackJack();

	public static final int INTERFACE_ID = 60950;
	public static final int SIDEBAR_ID = 61500;

	public static BlackJack get() {
		return INSTANCE;
	}

	public static String dir = "Interfaces/blackjack/sprite";
	public static String card_dir = "Interfaces/blackjack/cards/sprite";
	
	private static final int CARD_START_X = 187;
    private static final int CARD_SPACING = 50;
    private static final int DEALER_Y = 36;
    private static final int PLAYER_Y = 194;
    private static final int DECK_X = 402;
    private static final int DECK_Y = 30;


	public static void mainInterface(TextDrawingArea[] tda) {
		buildMainArea(tda);
		buildSidebar(tda);
	}

	private static void buildMainArea(TextDrawingArea[] tda) {
		RSInterface main = addInterface(INTERFACE_ID);
		main.width = 512;
		main.height = 334;

		addSprite(60951, 0, dir);
        // Applies only to the background sprite added just above.
        interfaceCache[60951].sprite1.advancedSprite = true;
        configHoverButton(60952, "Close Interfaces", dir, 3, 4, 3, 3, false, 60952);
        
        // 64 card slots. All start at the deck position and are hidden once setup finishes.
        int[] cardSlots = cardWidgets();
        for (int p : cardSlots) {
            addSprite(p, 15, dir);
        }

        // Text ids 60969-60971 follow directly after the first card slot block (60953-60968), so
        // that block cannot grow.
        addText(60969, "@gre@0", tda, 0, 0xFFFFFF);
        addText(60970, "@red@0", tda, 0, 0xFFFFFF);
        addText(60971, "@gre@P: 0", tda, 0, 0xFFFFFF);
        addText(60982, "0", tda, 0, 0xFFFFFF);

        addText(60983, "0", tda, 1, 0xFFFFFF, true);
        interfaceCache[60983].width = 490;
        addText(60984, "0", tda, 1, 0xFFFFFF, true);
        interfaceCache[60984].width = 490;
        addText(60985, "@or1@Brightvale Blackjack", tda, 2, 0xFFFF00, true);
        interfaceCache[60985].width = 490;
        addText(60986, "DEALER MUST DRAW TO 16 AND STAND ON ALL 17\'S", tda, 0, 0xAAAAAA, true);
        interfaceCache[60986].width = 490;
        addText(60987, "INSURANCE PAYS 2-1 | BJ PAYS 3-2", tda, 0, 0xAAAAAA, true);
        interfaceCache[60987].width = 490;
        addSprite(60988, 14, dir);
        addText(60989, "Your session stats:", tda, 0, 0xCCCCCC);

        int pos = 0;
        // 77 = background, close and deck (3) + 64 card slots + 10 texts. Changing any of these
        // counts needs this total changed too.
        setChildren(77, main);
        setBounds(60951, 0, 0, pos++, main);
        setBounds(60952, 466, 0, pos++, main); //Close button
        setBounds(60988, DECK_X, DECK_Y, pos++, main); //Deck Sprite
        
        for (int p : cardSlots) {
        	setBounds(p, DECK_X, DECK_Y, pos++, main); //Card slots
        }
        
        setBounds(60985, 0, 3, pos++, main);
        setBounds(60989, 4, 12, pos++, main);
        setBounds(60969, 4, 32, pos++, main);
        setBounds(60970, 4, 51, pos++, main);
        setBounds(60971, 4, 70, pos++, main);
        setBounds(60983, 0, 120, pos++, main);
        setBounds(60986, 0, 148, pos++, main);
        setBounds(60987, 0, 163, pos++, main);
        setBounds(60984, 0, 285, pos++, main);
        setBounds(60982, -100, -100, pos++, main); // Hidden

        // Runs only after every slot is a child of INTERFACE_ID, because it passes that parent
        // with each slot id.
        clearInterfaceForNextGame();

        for (int p : cardSlots) {
            interfaceCache[p].setHidden(true);
        }
	}

	private static void buildSidebar(TextDrawingArea[] tda) {
		RSInterface side = addInterface(SIDEBAR_ID);
		side.width = 190;
		side.height = 261;

		addText(61501, "Balance:", tda, 2, 0xffff00);
		addText(61502, "0 GP", tda, 1, 0xFFFFFF);
		addText(61503, "Bet Amount:", tda, 2, 0xcccccc);
        addInputField(61505, 15, 0xFFFFFF, "0", 110, 22, false, true);
        addTextButton(61504, "1/2", "Select", 0x00ff00, 0xffff00, false, false, tda, 1, 30, 18, 0, 0);
        addTextButton(61511, "2x", "Select", 0x00ff00, 0xffff00, false, false, tda, 1, 25, 18, 0, 0);
        // Split and Double reuse the same sprite pair (7, 8), so only their labels tell them
        // apart.
        configHoverButton(61506, "Hit", dir, 11, 12, 11, 11, false, 61506);
        configHoverButton(61507, "Stand", dir, 5, 6, 5, 5, false, 61507);
        configHoverButton(61508, "Split", dir, 7, 8, 7, 7, false, 61508);
        configHoverButton(61509, "Double", dir, 7, 8, 7, 7, false, 61509);
        configHoverButton(61510, "Place Bet", dir, 1, 2, 1, 1, false, 61510);
        addText(61512, "HIT", tda, 1, 0xFFFFFF, true);
        interfaceCache[61512].width = 148;
        interfaceCache[61512].height = 32;
        addText(61513, "STAND", tda, 1, 0xFFFFFF, true);
        interfaceCache[61513].width = 148;
        interfaceCache[61513].height = 32;
        addText(61514, "SPLIT", tda, 1, 0xFFFFFF, true);
        interfaceCache[61514].width = 148;
        interfaceCache[61514].height = 32;
        addText(61515, "DOUBLE", tda, 1, 0xFFFFFF, true);
        interfaceCache[61515].width = 148;
        interfaceCache[61515].height = 32;
        addText(61516, "DEAL", tda, 1, 0xFFFFFF, true);
        interfaceCache[61516].width = 148;
        interfaceCache[61516].height = 32;

        int pos = 0;
        // 16 = 6 bet widgets + 5 action buttons + their 5 labels.
        setChildren(16, side);
        setBounds(61501, 6, 5, pos++, side);
        setBounds(61502, 88, 4, pos++, side);
        setBounds(61503, 45, 28, pos++, side);
        setBounds(61504, 4, 50, pos++, side);
        setBounds(61505, 34, 49, pos++, side);
        setBounds(61511, 150, 51, pos++, side);
        // Each label comes right after its button and sits 10 pixels lower in a 148x32 box over
        // the button sprite.
        setBounds(61506, 18, 74, pos++, side);
        setBounds(61512, 18, 84, pos++, side);
        setBounds(61507, 18, 107, pos++, side);
        setBounds(61513, 18, 117, pos++, side);
        setBounds(61508, 18, 140, pos++, side);
        setBounds(61514, 18, 150, pos++, side);
        setBounds(61509, 18, 173, pos++, side);
        setBounds(61515, 18, 183, pos++, side);
        setBounds(61510, 18, 206, pos++, side);
        setBounds(61516, 18, 216, pos++, side);
	}

	public static void open() {
		Client.instance.openInterfaceId = INTERFACE_ID;
		Client.instance.invOverlayInterfaceID = SIDEBAR_ID;
	}
	
	
	
	/**
	 * The first 16 slots map to 60953-60968 and the other 48 to 61600-61647. For example, c = 16
	 * gives 61600 and c = 63 gives 61647.
	 */
	private static int[] cardWidgets() {
        return IntStream.range(0, 64)
                .map(c -> c < 16 ? 60953 + c : 61600 + c - 16)
                .toArray();
    }

    /**
     * Puts sprite 15 back on both states of every card slot, and passes each slot to
     * InterfaceAnimations.moveInterface under INTERFACE_ID.
     */
    public static void clearInterfaceForNextGame() {
        for (int i : cardWidgets()) {
            RSInterface rsi = interfaceCache[i];
            rsi.sprite1 = imageLoader(15, dir);
            rsi.sprite2 = imageLoader(15, dir);
            InterfaceAnimations.moveInterface(INTERFACE_ID, i, -1, -1, -200, -200, 16, true);
        }
    }
	
}
