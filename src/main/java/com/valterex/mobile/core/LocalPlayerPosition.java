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
        if (bits(payload, 0, 1) == 0) {
            return position;
        }
        int type = bits(payload, 1, 2);
        if (type == 3) {
            // Plane, a bit that clears queued steps, the update bit, then y and x.
            moveTo(baseX + bits(payload, 14, 7), baseY + bits(payload, 7, 7), bits(payload, 3, 2));
        } else if (type != 0 && position != null) {
            // The directions are PlayerTracker.Player's.
            PlayerTracker.Player player = new PlayerTracker.Player(-1, position.worldX, position.worldY, position.plane, null)
                    .step(bits(payload, 3, 3));
            if (type == 2) {
                player = player.step(bits(payload, 6, 3));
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

    /**
     * MSB first from bit start: the first byte 0xE0 gives bits(data, 0, 3) == 7.
     */
    private static int bits(byte[] data, int start, int count) throws IOException {
        if (start + count > data.length * 8) {
            throw new IOException("Truncated player bits");
        }
        int value = 0;
        for (int bit = start; bit < start + count; bit++) {
            value = (value << 1) | ((data[bit / 8] >> (7 - bit % 8)) & 1);
        }
        return value;
    }
}
