package com.valterex.mobile.core;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/** The parts of a player's appearance block that the chat shows: rank and name. */
public final class PlayerAppearance {
    /** Base-37 digits as LoginAttempt.nameBucket counts them; 0, an underscore, is shown as a space. */
    private static final String NAME_CHARACTERS = " abcdefghijklmnopqrstuvwxyz0123456789";

    public final int rights;
    public final boolean hideDonor;
    public final String displayName;

    private PlayerAppearance(int rights, boolean hideDonor, String displayName) {
        this.rights = rights;
        this.hideDonor = hideDonor;
        this.displayName = displayName;
    }

    /**
     * Block layout: gender and head icon, 12 equipment slots (a zero byte is empty, else that byte
     * and the next form a u16), 5 colours, 7 u16 animations, the name as a base-37 long, combat
     * level u8, skill total u16, rights u8 and hideDonor u8. Bytes after these are ignored.
     */
    public static PlayerAppearance decode(byte[] block) throws IOException {
        ByteBuffer input = ByteBuffer.wrap(block);
        long name;
        int rights;
        boolean hideDonor;
        try {
            input.get(new byte[2]);
            for (int slot = 0; slot < 12; slot++) {
                if (input.get() != 0) {
                    input.get();
                }
            }
            input.get(new byte[5 + 7 * 2]);
            name = input.getLong();
            input.get(new byte[3]);
            rights = input.get() & 255;
            hideDonor = input.get() != 0;
        } catch (BufferUnderflowException e) {
            throw new IOException("Truncated player appearance");
        }
        if (name < 0) {
            throw new IOException("Invalid player name");
        }
        StringBuilder text = new StringBuilder();
        for (; name != 0; name /= 37) {
            text.append(NAME_CHARACTERS.charAt((int) (name % 37)));
        }
        text.reverse();
        // Each word capitalised: "zed_ab" becomes "Zed Ab".
        for (int index = 0; index < text.length(); index++) {
            if (index == 0 || text.charAt(index - 1) == ' ') {
                text.setCharAt(index, Character.toUpperCase(text.charAt(index)));
            }
        }
        return new PlayerAppearance(rights, hideDonor, text.toString());
    }
}
