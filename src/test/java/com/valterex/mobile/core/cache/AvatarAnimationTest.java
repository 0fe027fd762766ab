package com.valterex.mobile.core.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvatarAnimationTest {
    private final ByteBuffer dat = ByteBuffer.allocate(520 * 8).position(520);
    private final Map<Integer, ByteBuffer> idx = new HashMap<>();

    /** Stores a file as an uncompressed one-sector group; returns the sector. */
    private int put(int archive, int group, int... bytes) {
        int sector = dat.position() / 520;
        dat.putShort((short) group).putShort((short) 0).put(new byte[3]).put((byte) archive).put((byte) 0).putInt(bytes.length);
        for (int value : bytes) dat.put((byte) value);
        dat.position((sector + 1) * 520);
        entry(archive, group, bytes.length + 5, sector);
        return sector;
    }

    private void entry(int archive, int group, int size, int sector) {
        idx.computeIfAbsent(archive, a -> ByteBuffer.allocate(6 * 13)).position(group * 6)
                .put((byte) (size >> 16)).putShort((short) size).put((byte) (sector >> 16)).putShort((short) sector);
    }

    /** A version 5 reference table in archive 255: one group holding one file. */
    private void table(int archive, int group, int file) {
        put(255, archive, 5, 0, 0, 1, group >> 8, group, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, file >> 8, file);
    }

    private void write(Path dir) throws IOException {
        Files.write(dir.resolve("main_file_cache.dat2"), Arrays.copyOf(dat.array(), dat.position()));
        for (Map.Entry<Integer, ByteBuffer> file : idx.entrySet())
            Files.write(dir.resolve("main_file_cache.idx" + file.getKey()), file.getValue().array());
    }

    @Test
    void loadsAndAppliesAnAnimation(@TempDir Path dir) throws IOException {
        table(0, 0, 1);
        table(1, 0, 0);
        table(2, 12, 7);
        // Animation 7: one frame (group 0, file 1) with delay 0.
        put(2, 12, 1, 0, 1, 0, 0, 0, 1, 0, 0, 0);
        // Skeleton: translate, pivot, rotate, scale and alpha slots, each over label 1.
        int skeleton = put(1, 0, 5, 1, 0, 2, 3, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
        // Frame: x + 3; pivot offset x + 2; a quarter turn about z (64, two-byte smart); y scaled by
        // 256 / 128; alpha + 10 units.
        put(0, 0, 0, 0, 5, 1, 1, 4, 2, 1, 67, 66, 0xC0, 0x40, 0xC1, 0x00, 74);
        // Group 1 of archive 0 points at the skeleton's sector, whose header names another group.
        entry(0, 1, 20, skeleton);
        write(dir);
        try (AnimationCache cache = new AnimationCache(dir)) {
            AvatarAnimation animation = AvatarAnimation.load(cache, 7);
            assertEquals(20, animation.durations[0]);
            int[] labels = {1, 1, 2}, x = {0, 10, 7}, y = {0, 0, 7}, z = {0, 0, 7}, alpha = {200, 0, 50};
            AvatarAnimation.apply(animation.frames[0], labels, x, y, z);
            AvatarAnimation.applyAlpha(animation.frames[0], labels, alpha);
            // Moved to x 3 and 13, pivot (8 + 2, 0, 0), turned to y 7 and -3, then y doubled.
            assertArrayEquals(new int[] {10, 10, 7, 14, -6, 7, 0, 0, 7, 255, 80, 50},
                    new int[] {x[0], x[1], x[2], y[0], y[1], y[2], z[0], z[1], z[2], alpha[0], alpha[1], alpha[2]});
            assertEquals("Invalid JS5 sector header", assertThrows(IOException.class, () -> cache.container(0, 1)).getMessage());
            assertEquals("Missing animation group", assertThrows(IOException.class, () -> cache.file(2, 13, 0)).getMessage());
        }
    }

    /** A version 7 table whose group 5 holds 40000 files: the count takes the four-byte form. */
    @Test
    void readsAVersion7TableWithALargeGroup(@TempDir Path dir) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), packed = new ByteArrayOutputStream();
        raw.write(new byte[] {7, 0, 0, 0, 0, 0, 0, 1, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x80, 0, (byte) 0x9C, 0x40});
        for (int i = 0; i < 40000; i++) raw.write(new byte[] {0, 1});
        try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
            raw.writeTo(out);
        }
        // One gzip container (compression 2) in one sector, as reference table 3.
        int sector = dat.position() / 520;
        dat.putShort((short) 3).putShort((short) 0).put(new byte[3]).put((byte) 255).put((byte) 2).putInt(packed.size()).putInt(raw.size()).put(packed.toByteArray());
        entry(255, 3, packed.size() + 9, sector);
        write(dir);
        try (AnimationCache cache = new AnimationCache(dir)) {
            int[] ids = cache.table(3).get(5);
            assertEquals(List.of(40000, 40000), List.of(ids.length, ids[39999]));
        }
    }
}
