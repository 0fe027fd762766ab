package com.valterex.mobile.core;

import java.io.IOException;

/**
 * Follows the local player: the region base from the map region packet and the movement bits that
 * open each player update.
 */
public final class LocalPlayerPosition {
    public static final class Position {
        public final int worldX;
        public final int worldY;
        public final int plane;

        Position(int worldX, int worldY, int plane) {
            this.worldX = worldX;
            this.worldY = worldY;
            this.plane = plane;
        }
    }

    int baseX;
    int baseY;
    /** Null until the player is first placed; replaced only when it moves. */
    Position position;

    /**
     * Region 400 gives base 3152.
     */
    void region(int regionX, int regionY) {
        baseX = (regionX - 6) * 8;
        baseY = (regionY - 6) * 8;
    }

    /**
     * Reads the local movement bits at the start of a player update payload and returns the
     * position after them. Type 3 places the player at base + (x, y) on its plane; types 1 and 2
     * step by one or two directions; type 0, a clear first bit, or a step before any placement
     * leave the position as it was.
     */
    Position update(byte[] payload) throws IOException {
        PlayerTracker.Cursor input = new PlayerTracker.Cursor(payload);
        if (input.bits(1) == 0) {
            return position;
        }
        int type = input.bits(2);
        if (type == 3) {
            // Plane, a bit that clears queued steps, the update bit, then y and x.
            int plane = input.bits(2);
            input.bits(2);
            int y = input.bits(7);
            moveTo(baseX + input.bits(7), baseY + y, plane);
        } else if (type != 0 && position != null) {
            // The directions are PlayerTracker.Player's.
            PlayerTracker.Player player = new PlayerTracker.Player(-1, position.worldX, position.worldY, position.plane, null)
                    .step(input.bits(3));
            if (type == 2) {
                player = player.step(input.bits(3));
            }
            moveTo(player.x, player.y, player.plane);
        }
        return position;
    }

    private void moveTo(int worldX, int worldY, int plane) {
        // The same place keeps the same instance, so a change can be told by reference.
        if (position == null || position.worldX != worldX || position.worldY != worldY || position.plane != plane) {
            position = new Position(worldX, worldY, plane);
        }
    }
}
