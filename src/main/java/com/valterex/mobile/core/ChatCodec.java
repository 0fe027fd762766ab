package com.valterex.mobile.core;

/** Decodes the protocol's packed chat text. */
public final class ChatCodec {
    /**
     * The classic 61-character table. The 13 commonest come first, so that each fits in one code.
     */
    private static final String TABLE = " etaoihnsrdlumwcyfgpbvkxjqz0123456789 !?.,:;()-&*\\'@#+=\u00a3$%\"[]";

    /**
     * Each byte holds two 4-bit codes, high first. A code below 13 is a character of its own; a
     * code of 13 or more forms with the next one the index (code << 4) + next - 195, 13 to 60. A
     * code of 13 or more in the last half byte has no partner and is dropped.
     */
    public static String decode(byte[] packed) {
        StringBuilder text = new StringBuilder();
        int pending = -1;
        for (int half = 0; half < packed.length * 2; half++) {
            int code = packed[half / 2] >> ((half & 1) == 0 ? 4 : 0) & 15;
            if (pending >= 0) {
                text.append(TABLE.charAt((pending << 4) + code - 195));
                pending = -1;
            } else if (code < 13) {
                text.append(TABLE.charAt(code));
            } else {
                pending = code;
            }
        }
        return text.toString();
    }
}
