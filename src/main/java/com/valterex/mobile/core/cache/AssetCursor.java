/*
 * Reads big-endian values from a byte array at a moving position and throws IOException instead of
 * reading past the end.
 */
package com.valterex.mobile.core.cache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class AssetCursor {
    final byte[] data;
    int pos;

    AssetCursor(byte[] data) throws IOException {
        if (data == null) throw new IOException("Missing cache asset");
        this.data = data;
    }

    void need(int count) throws IOException {
        if (count < 0 || pos < 0 || count > data.length - pos)
            throw new IOException("Truncated cache asset");
    }

    int u8() throws IOException {
        need(1);
        return data[pos++] & 0xFF;
    }

    int u16() throws IOException {
        return u8() << 8 | u8();
    }

    int i32() throws IOException {
        return u16() << 16 | u16();
    }

    /**
     * A first byte below 128 gives one byte in -64..63; otherwise two bytes give -16384..16383.
     */
    int smart() throws IOException {
        need(1);
        return (data[pos] & 0xFF) < 128 ? u8() - 0x40 : u16() - 0xC000;
    }

    int bigSmart() throws IOException {
        need(1);
        // A set high bit selects 4 bytes with that bit cleared; otherwise 2 bytes are read.
        return data[pos] < 0 ? i32() & 0x7fff_ffff : u16();
    }

    void skip(int count) throws IOException {
        need(count);
        pos += count;
    }

    /**
     * Reads up to a newline byte and returns the text without it; throws if no newline is left.
     */
    String string() throws IOException {
        int start = pos;
        while (u8() != 10) {
        }
        return new String(data, start, pos - start - 1, StandardCharsets.ISO_8859_1);
    }
}
