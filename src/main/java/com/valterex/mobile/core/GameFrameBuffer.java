package com.valterex.mobile.core;

/** Frame buffer helpers; only the clamp that ScaledViewport uses. */
public final class GameFrameBuffer {
    /**
     * Limits value to min..max, so clamp(120, 0, 99) is 99.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
