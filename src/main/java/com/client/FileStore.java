package com.client;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * Reads files from a classic store: a 6-byte index entry per file (size, first sector) and a chain
 * of 520-byte sectors, each an 8-byte header (file, chunk, next sector, store) and 512 data bytes.
 */
public final class FileStore {
    private final RandomAccessFile data, index;
    private final int store;

    public FileStore(RandomAccessFile data, RandomAccessFile index, int store) {
        this.data = data;
        this.index = index;
        this.store = store;
    }

    /** The file's bytes, or null when the index has no entry for it or its chain is broken. */
    public byte[] read(int file) {
        try {
            if (file * 6L + 6 > index.length()) return null;
            byte[] entry = new byte[6];
            index.seek(file * 6L);
            index.readFully(entry);
            Buffer in = new Buffer(entry);
            int size = in.u24(), sector = in.u24();
            byte[] out = new byte[size], header = new byte[8];
            int offset = 0, chunk = 0;
            // Sector 0 holds no file, so an entry pointing there is missing even with size 0.
            do {
                if (sector <= 0 || sector * 520L >= data.length()) return null;
                data.seek(sector * 520L);
                data.readFully(header);
                Buffer head = new Buffer(header);
                if (head.u16() != file || head.u16() != chunk++) return null;
                sector = head.u24();
                if (head.u8() != store) return null;
                int length = Math.min(512, size - offset);
                data.readFully(out, offset, length);
                offset += length;
            } while (offset < size);
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
