package com.client;

/**
 * The desktop client, holding only the members that the files of this repository use: the rest of
 * the desktop client is not in this repository.
 */
public class Client {

	public static Client instance;

	public static Sprite[] cacheSprite1, cacheSprite2, cacheSprite3, cacheSprite4;

	public RSFont newSmallFont, newRegularFont, newBoldFont, newFancyFont;

	public int openInterfaceId = -1;
	public int invOverlayInterfaceID = -1;

	/**
	 * The custom icons drawn on the world map, one row each: {world x, world y, map function
	 * sprite}. The desktop client's own entries are not in this repository, so the table is empty.
	 */
	private int[][] getCustomMapIcons() {
		return new int[0][];
	}

	public static void closeInterface() {
		instance.openInterfaceId = -1;
		instance.invOverlayInterfaceID = -1;
	}
}
