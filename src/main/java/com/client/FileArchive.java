package com.client;

/**
 * A classic archive: unpacked and packed size (3 bytes each), then the body, one bzip2 stream when
 * the two differ. The body is a file count (u16), per file its name hash, unpacked and packed size,
 * then the files' data in that order, each its own bzip2 stream when its sizes differ.
 */
public final class FileArchive {
    private final int[] hashes;
    private final byte[][] files;

    /** The name is only a label. */
    public FileArchive(byte[] data, String name) {
        Buffer in = new Buffer(data);
        int size = in.u24(), packed = in.u24();
        boolean whole = size != packed;
        if (whole) {
            in = new Buffer(new byte[size]);
            BZip2Decompressor.decompress(in.data, size, data, packed, 6);
        }
        hashes = new int[in.u16()];
        files = new byte[hashes.length][];
        int offset = in.pos + hashes.length * 10;
        for (int i = 0; i < hashes.length; i++) {
            hashes[i] = in.i32();
            int fileSize = in.u24(), filePacked = in.u24();
            files[i] = new byte[fileSize];
            if (whole || fileSize == filePacked) System.arraycopy(in.data, offset, files[i], 0, fileSize);
            else BZip2Decompressor.decompress(files[i], fileSize, in.data, filePacked, offset);
            offset += filePacked;
        }
    }

    /** The named file, or null when the archive has none of that name. */
    public byte[] readFile(String name) {
        int hash = 0;
        // Over the upper-cased name: "A" hashes to 65 - 32 = 33, "AB" to 33 * 61 + 66 - 32.
        for (char c : name.toUpperCase().toCharArray()) hash = hash * 61 + c - 32;
        for (int i = 0; i < hashes.length; i++) if (hashes[i] == hash) return files[i];
        return null;
    }
}
