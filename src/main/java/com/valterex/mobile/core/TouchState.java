package com.valterex.mobile.core;

/** Last known touch position and press state. */
public final class TouchState {
    /**
     * -1 until the first press.
     */
    private int x = -1;
    private int y = -1;
    private boolean down;
    private long pressedAtMillis;

    public void press(int x, int y, long nowMillis) {
        this.x = x; this.y = y;
        down = true;
        pressedAtMillis = nowMillis;
    }

    /**
     * Does not change the pressed state.
     */
    public void move(int x, int y) { this.x = x; this.y = y; }
    /**
     * Keeps the last position.
     */
    public void release() { down = false; }

    public int getX() { return x; }
    public int getY() { return y; }
    public boolean isDown() { return down; }
    public long getPressedAtMillis() { return pressedAtMillis; }
}
