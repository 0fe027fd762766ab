package com.client;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Writes the small classic caches the tests read: stores, archives and images. */
public final class TestCache {
    private TestCache() {}

    /** A bzip2 stream without its "BZh1" magic, as the classic formats keep it. */
    public static byte[] bzip(byte[] data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(bytes, 1)) {
            out.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] packed = bytes.toByteArray();
        return Arrays.copyOfRange(packed, 4, packed.length);
    }

    /**
     * A classic archive of name, data pairs: packed whole as one bzip2 stream, or with each file
     * packed on its own when perFile, or stored as it is.
     */
    public static byte[] archive(boolean whole, boolean perFile, Object... entries) {
        Out table = new Out(), body = new Out();
        table.u16(entries.length / 2);
        for (int i = 0; i < entries.length; i += 2) {
            byte[] data = (byte[]) entries[i + 1], stored = perFile && !whole ? bzip(data) : data;
            int hash = 0;
            for (char c : ((String) entries[i]).toUpperCase().toCharArray()) hash = hash * 61 + c - 32;
            table.i32(hash);
            table.u24(data.length);
            table.u24(stored.length);
            body.write(stored);
        }
        table.write(body.bytes());
        byte[] plain = table.bytes(), stored = whole ? bzip(plain) : plain;
        Out out = new Out();
        out.u24(plain.length);
        out.u24(stored.length);
        out.write(stored);
        return out.bytes();
    }

    /** Writes main_file_cache.dat and main_file_cache.idx0 holding files 0, 1, 2 ... in store 1. */
    public static void store(Path dir, byte[]... files) throws IOException {
        Out data = new Out(), index = new Out();
        data.write(new byte[520]);
        int sector = 1;
        for (int file = 0; file < files.length; file++) {
            byte[] content = files[file] == null ? new byte[0] : files[file];
            index.u24(content.length);
            index.u24(content.length == 0 ? 0 : sector);
            for (int offset = 0, chunk = 0; offset < content.length; offset += 512, chunk++, sector++) {
                int length = Math.min(512, content.length - offset);
                data.u16(file);
                data.u16(chunk);
                data.u24(offset + length < content.length ? sector + 1 : 0);
                data.u8(1);
                data.write(Arrays.copyOfRange(content, offset, offset + 512));
            }
        }
        Files.createDirectories(dir);
        Files.write(dir.resolve("main_file_cache.dat"), data.bytes());
        Files.write(dir.resolve("main_file_cache.idx0"), index.bytes());
    }

    /**
     * Images of one size in IndexedImage's layout, their header appended to index: returns
     * {name.dat, the new index.dat}. Each pixels array holds width * height palette indices.
     */
    public static byte[][] images(byte[] index, int[] palette, int layout, int width, int height, byte[]... pixels) {
        Out head = new Out(), dat = new Out();
        head.write(index);
        dat.u16(index.length);
        head.u16(width);
        head.u16(height);
        head.u8(palette.length + 1);
        for (int colour : palette) head.u24(colour);
        for (byte[] image : pixels) {
            head.u8(0);
            head.u8(0);
            head.u16(width);
            head.u16(height);
            head.u8(layout);
            dat.write(image);
        }
        return new byte[][] {dat.bytes(), head.bytes()};
    }

    /** Definition records as name.dat and name.idx: {dat, idx}. */
    public static byte[][] definitions(byte[]... records) {
        Out dat = new Out().u16(records.length), idx = new Out().u16(records.length);
        for (byte[] record : records) {
            dat.write(record);
            idx.u16(record.length);
        }
        return new byte[][] {dat.bytes(), idx.bytes()};
    }

    /** 256 glyphs 2 wide and 3 high, the top row inked: {name.dat, the new index.dat}. */
    public static byte[][] font(byte[] index) {
        byte[][] glyphs = new byte[256][];
        Arrays.fill(glyphs, new byte[] {1, 1, 0, 0, 0, 0});
        return images(index, new int[] {0xFFFFFF}, 0, 2, 3, glyphs);
    }

    /**
     * The exporters' cache: 1 title (the four fonts, index.dat), 2 config packed whole (items 0
     * "Sword" and 1 "Shield", object 0 "Door", varbit 0: setting 5, bits 2 to 7), 3 interfaces
     * (data), 4 media packed per file (mapscene: two 1x1 images; button: one 2x1), 6 textures (0);
     * sprites/ holds cache1/0.png, items/0.png and mapfunctions/0.png.
     */
    public static void exporterCache(Path dir, byte[] interfaceData) throws IOException {
        byte[][] p11 = font(new byte[0]), p12 = font(p11[1]), b12 = font(p12[1]), q8 = font(b12[1]);
        byte[][] items = definitions(new Out().u8(1).u16(7).u8(2).str("Sword").u8(3).str("A blade").u8(7).u16(-1).u8(11)
                .u8(12).i32(9).u8(23).u16(10).u8(-2).u8(30).str("Take").u8(35).str("Wield").u8(40).u8(1).u16(5).u16(6)
                .u8(78).u16(11).u8(100).i32(0).u8(113).u8(1).u8(5).u16(300).u8(0).bytes(),
                new Out().u8(2).str("Shield").u8(200).u8(2).str("X").bytes());
        byte[][] objects = definitions(new Out().u8(1).u8(1).u16(5).u8(10).u8(2).str("Door").u8(14).u8(2).u8(30).str("Open")
                .u8(77).u16(0).u16(65535).u8(0).u16(65535).u8(0).bytes());
        byte[] varbits = new Out().u16(1).u8(1).u16(5).u8(2).u8(7).u8(0).bytes();
        byte[][] mapscene = images(new byte[0], new int[] {0xFF0000}, 0, 1, 1, new byte[] {1}, new byte[] {0});
        byte[][] button = images(mapscene[1], new int[] {0x00FF00}, 0, 2, 1, new byte[] {1, 0});
        byte[][] texture = images(new byte[0], new int[] {0x808080}, 0, 64, 64, new byte[64 * 64]);
        store(dir, null, archive(false, false, "p11_full.dat", p11[0], "p12_full.dat", p12[0], "b12_full.dat", b12[0],
                        "q8_full.dat", q8[0], "index.dat", q8[1]),
                archive(true, false, "obj.dat", items[0], "obj.idx", items[1], "loc.dat", objects[0], "loc.idx", objects[1],
                        "varbit.dat", varbits),
                archive(false, false, "data", interfaceData),
                archive(false, true, "mapscene.dat", mapscene[0], "button.dat", button[0], "index.dat", button[1]), null,
                archive(false, false, "0.dat", texture[0], "index.dat", texture[1]));
        for (String name : new String[] {"cache1/0", "items/0", "mapfunctions/0"}) {
            Path file = dir.resolve("sprites/" + name + ".png");
            Files.createDirectories(file.getParent());
            ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
        }
    }

    /** A big-endian writer. */
    public static final class Out extends DataOutputStream {
        public Out() {
            super(new ByteArrayOutputStream());
        }

        public Out u8(int value) { return call(() -> writeByte(value)); }
        public Out u16(int value) { return call(() -> writeShort(value)); }
        public Out u24(int value) { return call(() -> { writeByte(value >> 16); writeShort(value); }); }
        public Out i32(int value) { return call(() -> writeInt(value)); }
        /** The classic string: its bytes, then byte 10. */
        public Out str(String value) { return call(() -> { writeBytes(value); writeByte(10); }); }
        @Override public void write(byte[] value) { call(() -> super.write(value, 0, value.length)); }
        public byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }

        private Out call(Write write) {
            try {
                write.run();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }
    }

    private interface Write {
        void run() throws IOException;
    }
}
