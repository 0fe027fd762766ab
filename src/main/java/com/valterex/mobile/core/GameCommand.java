package com.valterex.mobile.core;

/** A command typed after "::", sent as opcode 103. */
public final class GameCommand {
    /** The text as one byte per character, ending in byte 10. */
    final byte[] payload;

    /**
     * Takes 1 to 80 characters, each 32 to 255, so that none can be taken for the terminator.
     */
    public GameCommand(String text) {
        if (text.isEmpty() || text.length() > 80) {
            throw new IllegalArgumentException("A command has 1 to 80 characters.");
        }
        payload = new byte[text.length() + 1];
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (character < 32 || character > 255) {
                throw new IllegalArgumentException("Unsupported command character.");
            }
            payload[index] = (byte) character;
        }
        payload[text.length()] = 10;
    }
}
