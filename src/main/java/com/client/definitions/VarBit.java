package com.client.definitions;

import com.client.Buffer;
import com.client.FileArchive;

/** A varbit: bits lowBit to highBit of a setting, read from varbit.dat. */
public final class VarBit {
    public static VarBit[] cache;
    public int setting, lowBit, highBit;

    /** varbit.dat: the count (u16), then each entry's opcodes up to 0. */
    public static void unpackConfig(FileArchive config) {
        Buffer in = new Buffer(config.readFile("varbit.dat"));
        cache = new VarBit[in.u16()];
        for (int i = 0; i < cache.length; i++) {
            cache[i] = new VarBit();
            cache[i].decode(in);
        }
    }

    private void decode(Buffer in) {
        for (;;) {
            switch (in.u8()) {
                case 1 -> {
                    setting = in.u16();
                    lowBit = in.u8();
                    highBit = in.u8();
                }
                case 2 -> { }
                case 3, 4 -> in.pos += 4;
                case 10 -> in.str();
                default -> { return; }
            }
        }
    }
}
