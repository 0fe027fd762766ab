package com.client.graphics.interfaces;

/** Moves widgets within their parent; only the instant move exists, so cycles are not used. */
public final class InterfaceAnimations {

	private InterfaceAnimations() {
	}

	/**
	 * Puts child childId of parentId at (toX, toY). fromX and fromY (-1: where it stands) only
	 * matter to an animated move.
	 */
	public static void moveInterface(int parentId, int childId, int fromX, int fromY, int toX, int toY, int cycles, boolean instant) {
		RSInterface parent = RSInterface.interfaceCache[parentId];
		for (int i = 0; i < parent.children.length; i++) {
			if (parent.children[i] == childId) {
				parent.childX[i] = toX;
				parent.childY[i] = toY;
			}
		}
	}
}
