/*
 * Holds an immutable visual effect, either fixed at one tile or running from a start point to an
 * end point; the id, height and delay go to an ActorVisual.
 */
package com.valterex.mobile.core;

public final class WorldVisual {
    public final ActorVisual effect;
    public final int x;
    public final int y;
    public final int endX;
    public final int endY;
    public final int plane;
    public final int endHeight;
    public final int target;
    public final int slope;
    public final int front;
    public final long duration;
    public final boolean projectile;

    WorldVisual(int id, int x, int y, int plane, int height, int delay) {
        this(id, x, y, x, y, plane, height, height, delay, delay, 0, 0, 0, false);
    }

    WorldVisual(int id, int x, int y, int endX, int endY, int plane, int height,
                int endHeight, int delay, int cycle, int target, int slope,
                int front, boolean projectile) {
        this.effect = new ActorVisual(id, height, delay);
        this.x = x;
        this.y = y;
        this.endX = endX;
        this.endY = endY;
        this.plane = plane;
        this.endHeight = endHeight;
        this.target = target;
        this.slope = slope;
        this.front = front;
        this.projectile = projectile;
        // Computed as (cycle - delay + 1) * 20, with a floor of 20, so delay 10 and cycle 40 give
        // 620. The short constructor passes cycle equal to delay, so it always gets 20.
        this.duration = Math.max(20L, (cycle - delay + 1) * 20L);
    }
}
