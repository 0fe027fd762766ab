package com.client;

import java.nio.charset.StandardCharsets;

/** Reads big-endian numbers and strings from a byte array, moving pos past what it reads. */
public final class Buffer {
    public final byte[] data;
    public int pos;

    public Buffer(byte[] data) {
        this(data, 0);
    }

    public Buffer(byte[] data, int pos) {
        this.data = data;
        this.pos = pos;
    }

    public int u8() {
        return data[pos++] & 0xFF;
    }

    public int s8() {
        return data[pos++];
    }

    public int u16() {
        return u8() << 8 | u8();
    }

    public int s16() {
        return (short) u16();
    }

    public int u24() {
        return u16() << 8 | u8();
    }

    public int i32() {
        return u16() << 16 | u16();
    }

    /** The bytes up to byte 10, which is skipped: "Door\n" reads as "Door". */
    public String str() {
        int start = pos;
        while (data[pos] != 10) pos++;
        return new String(data, start, pos++ - start, StandardCharsets.ISO_8859_1);
    }
}
