/*
 * Reads files from a JS5-style disk cache made of one shared data file of 520-byte sectors plus an
 * index file for each archive. file() looks up a group's file ids in the archive's reference
 * table, reads and unpacks the group container, splits it into files and stores the result under
 * "archive:group". Reference tables and split groups stay in plain unsynchronized maps for the
 * life of the object. close() releases only the data file, because each container read opens and
 * closes its index file itself.
 */
package com.valterex.mobile.core.cache;

import com.client.BZip2Decompressor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class AnimationCache implements AutoCloseable {
    final RandomAccessFile data;
    final Path root;
    /**
     * Maps each archive to its group ids, and each group id to its file ids in table order.
     */
    final Map<Integer, Map<Integer, int[]>> tables = new HashMap<>();
    final Map<String, Map<Integer, byte[]>> groups = new HashMap<>();

    AnimationCache(Path root) throws IOException {
        this.root = root;
        this.data = new RandomAccessFile(root.resolve("main_file_cache.dat2").toFile(), "r");
    }

    byte[] file(int archive, int group, int id) throws IOException {
        String key = archive + ":" + group;
        Map<Integer, byte[]> files = groups.get(key);
        if (files == null) {
            int[] ids = table(archive).get(group);
            if (ids == null) throw new IOException("Missing animation group");
            files = split(container(archive, group), ids);
            groups.put(key, files);
        }
        byte[] file = files.get(id);
        if (file == null) throw new IOException("Missing animation file");
        return file;
    }

    Map<Integer, int[]> table(int archive) throws IOException {
        if (tables.containsKey(archive)) return tables.get(archive);
        // Reference tables live in archive 255, with one group per archive.
        AssetCursor c = new AssetCursor(container(255, archive));
        int version = c.u8();
        if (version < 5 || version > 7) throw new IOException("Unsupported JS5 table");
        // Versions 6 and above carry 4 more bytes before the flags. Only flag bit 0 is accepted,
        // and it adds 4 bytes per group, which are skipped below.
        if (version >= 6) c.skip(4);
        int flags = c.u8();
        if ((flags & ~1) != 0) throw new IOException("Unsupported JS5 table flags");
        int count = version >= 7 ? c.bigSmart() : c.u16();
        if (count > 65536) throw new IOException("Oversized JS5 table");
        int[] groups = new int[count];
        int[] files = new int[count];
        int group = 0;
        // Group ids are stored as deltas, so 0, 3, 1 give groups 0, 3 and 4; file ids inside each
        // group use the same running sum further down.
        for (int i = 0; i < count; i++) {
            group += version >= 7 ? c.bigSmart() : c.u16();
            groups[i] = group;
        }
        if ((flags & 1) != 0) c.skip(count * 4);
        c.skip(count * 8);
        for (int i = 0; i < count; i++) files[i] = version >= 7 ? c.bigSmart() : c.u16();
        Map<Integer, int[]> table = new HashMap<>();
        for (int i = 0; i < count; i++) {
            int[] ids = new int[files[i]];
            int id = 0;
            for (int f = 0; f < ids.length; f++) {
                id += version >= 7 ? c.bigSmart() : c.u16();
                ids[f] = id;
            }
            table.put(groups[i], ids);
        }
        tables.put(archive, table);
        return table;
    }

    byte[] container(int archive, int group) throws IOException {
        try (RandomAccessFile idx = new RandomAccessFile(root.resolve("main_file_cache.idx" + archive).toFile(), "r")) {
            // Each index entry is 6 bytes: a 3-byte container size and then a 3-byte first sector.
            if (group < 0 || group * 6L + 6L > idx.length()) throw new IOException("Missing JS5 index entry");
            idx.seek(group * 6L);
            byte[] header = new byte[6];
            idx.readFully(header);
            AssetCursor entry = new AssetCursor(header);
            int size = entry.u8() << 16 | entry.u8() << 8 | entry.u8();
            int sector = entry.u8() << 16 | entry.u8() << 8 | entry.u8();
            if (size <= 0 || size > 16777216) throw new IOException("Invalid JS5 size");
            byte[] bytes = new byte[size];
            byte[] block = new byte[520];
            int offset = 0;
            int chunk = 0;
            long dataLength = data.length();
            while (offset < size) {
                if (sector <= 0 || sector * 520L >= dataLength) throw new IOException("Invalid JS5 sector");
                data.seek(sector * 520L);
                // A group above 65535 needs a 4-byte group id in each sector header, so the header
                // grows from 8 to 10 bytes and a sector holds 510 payload bytes instead of 512. A
                // 1000-byte container in a low group reads 512 bytes and then 488.
                int headerSize = group > 65535 ? 10 : 8;
                int read = Math.min(size - offset, 520 - headerSize);
                data.readFully(block, 0, headerSize + read);
                AssetCursor h = new AssetCursor(block);
                int sectorGroup = group > 65535 ? h.i32() : h.u16();
                int sectorChunk = h.u16();
                int next = h.u8() << 16 | h.u8() << 8 | h.u8();
                int sectorArchive = h.u8();
                // Each sector must name this group and archive and carry the next chunk number,
                // which stops the read on a broken sector chain.
                if (sectorGroup != group || sectorChunk != chunk++ || sectorArchive != archive)
                    throw new IOException("Invalid JS5 sector header");
                System.arraycopy(block, headerSize, bytes, offset, read);
                offset += read;
                sector = next;
            }
            AssetCursor c = new AssetCursor(bytes);
            // The header holds a compression type byte and a 4-byte compressed length. Compressed
            // types add a 4-byte unpacked length, so their data starts at offset 9 instead of 5.
            int compression = c.u8();
            int compressed = c.i32();
            c.need(compressed);
            if (compressed < 0 || compressed > 16777216) throw new IOException("Invalid JS5 container");
            if (compression == 0) return Arrays.copyOfRange(bytes, 5, 5 + compressed);
            int unpacked = c.i32();
            if (unpacked < 0 || unpacked > 16777216) throw new IOException("Invalid unpacked size");
            c.need(compressed);
            byte[] out = new byte[unpacked];
            if (compression == 1) {
                try {
                    if (BZip2Decompressor.decompress(out, unpacked, bytes, compressed, 9) != unpacked)
                        throw new IOException("Short BZIP data");
                } catch (RuntimeException e) {
                    throw new IOException("Invalid BZIP data", e);
                }
            } else if (compression == 2) {
                // readFully fails on short data and the extra read rejects leftover bytes, so the
                // stream must unpack to exactly the declared size.
                try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes, 9, compressed)))) {
                    in.readFully(out);
                    if (in.read() != -1) throw new IOException("Long gzip data");
                }
            } else throw new IOException("Unsupported JS5 compression");
            return out;
        }
    }

    static Map<Integer, byte[]> split(byte[] data, int[] ids) throws IOException {
        Map<Integer, byte[]> out = new HashMap<>();
        // A group with one file is the whole container and has no size trailer.
        if (ids.length == 1) {
            out.put(ids[0], data);
            return out;
        }
        if (ids.length == 0 || data.length == 0) throw new IOException("Empty JS5 group");
        // The last byte is the chunk count. Before it sit (chunks × files) 4-byte sizes, and the
        // file bytes end where this trailer begins.
        int chunks = data[data.length - 1] & 0xFF;
        long trailer = data.length - 1L - (long) chunks * ids.length * 4L;
        if (trailer < 0L) throw new IOException("Invalid JS5 chunks");
        AssetCursor table = new AssetCursor(data);
        table.pos = (int) trailer;
        int[] sizes = new int[ids.length];
        // Sizes inside a chunk are stored as deltas, and this first pass adds up each file's total
        // so its array can be allocated. With one chunk, two files and trailer values 10 and -4,
        // the sizes are 10 and 6: 16 data bytes, plus an 8-byte trailer and the count byte, make
        // 25.
        for (int chunk = 0; chunk < chunks; chunk++) {
            int size = 0;
            for (int i = 0; i < ids.length; i++) {
                size += table.i32();
                if (size < 0 || size > trailer - sizes[i]) throw new IOException("Invalid JS5 file size");
                sizes[i] += size;
            }
        }
        byte[][] files = new byte[ids.length][];
        for (int i = 0; i < ids.length; i++) files[i] = new byte[sizes[i]];
        Arrays.fill(sizes, 0);
        table.pos = (int) trailer;
        int offset = 0;
        // The second pass copies the chunks in the same order, adding each file's piece after its
        // earlier ones, and it must use up exactly the bytes before the trailer.
        for (int chunk = 0; chunk < chunks; chunk++) {
            int size = 0;
            for (int i = 0; i < ids.length; i++) {
                size += table.i32();
                if (size < 0 || offset + size > trailer) throw new IOException("Invalid JS5 chunk");
                System.arraycopy(data, offset, files[i], sizes[i], size);
                sizes[i] += size;
                offset += size;
            }
        }
        if (offset != trailer) throw new IOException("Trailing JS5 chunk data");
        for (int i = 0; i < ids.length; i++) out.put(ids[i], files[i]);
        return out;
    }

    private static int medium(RandomAccessFile f) throws IOException {
        return f.readUnsignedByte() << 16 | f.readUnsignedByte() << 8 | f.readUnsignedByte();
    }

    @Override
    public void close() throws IOException {
        data.close();
    }
}
