/*
 * Loads an animation definition and all its frames from an AnimationCache, then applies frame
 * transforms to vertex arrays. load() keeps up to 64 decoded animations in a synchronized
 * least-recently-used map keyed by cache directory and id. Each frame pairs a skeleton's slot
 * types and label groups with a list of transforms. apply() moves vertex positions and
 * applyAlpha() changes per-vertex alpha, matching each vertex to a group through a parallel labels
 * array.
 */
package com.valterex.mobile.core.cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

final class AvatarAnimation {
    /**
     * Access order is on, so the first key is the least recently used one, and it is evicted once
     * the map grows past 64 entries.
     */
    private static final LinkedHashMap<String, AvatarAnimation> cached = new LinkedHashMap<>(64, 0.75f, true);
    final Frame[] frames;
    /**
     * Raw delays are multiplied by 20 after being raised to at least 1, so a raw 0 and a raw 1
     * both give 20.
     */
    final int[] durations;
    int loopBack = -1;
    int maxLoops = 99;

    static synchronized AvatarAnimation load(AnimationCache cache, int id) throws IOException {
        String key = cache.root.toAbsolutePath().normalize() + ":" + id;
        AvatarAnimation value = cached.get(key);
        if (value == null) {
            value = new AvatarAnimation(cache, id);
            cached.put(key, value);
            while (cached.size() > 64) cached.remove(cached.keySet().iterator().next());
        }
        return value;
    }

    AvatarAnimation(AnimationCache cache, int id) throws IOException {
        if (id < 0) throw new IOException("No animation assigned");
        // A definition is file id of archive 2, group 12. Opcodes run until a zero byte, and any
        // opcode not listed fails the load.
        AssetCursor c = new AssetCursor(cache.file(2, 12, id));
        int op;
        int[] frameIds = null;
        int[] delays = null;
        while ((op = c.u8()) != 0) {
            switch (op) {
                case 1 -> {
                    int length = c.u16();
                    if (length == 0 || length > 256) throw new IOException("Unsupported animation length");
                    frameIds = new int[length];
                    delays = new int[length];
                    for (int i = 0; i < length; i++) delays[i] = Math.max(1, c.u16()) * 20;
                    for (int i = 0; i < length; i++) frameIds[i] = c.u16();
                    // The second array supplies the high 16 bits, which frame() uses as the group,
                    // with the low 16 bits as the file.
                    for (int i = 0; i < length; i++) frameIds[i] |= c.u16() << 16;
                }
                case 2 -> loopBack = c.u16();
                case 4 -> {
                }
                case 8 -> maxLoops = c.u8();
                case 5, 9, 10, 11 -> c.skip(1);
                case 6, 7 -> c.skip(2);
                case 12 -> c.skip(c.u8() * 4);
                case 13 -> c.skip(c.u8() * 5);
                case 15 -> c.skip(c.u16() * 7);
                case 17 -> c.skip(c.u8());
                case 16 -> c.skip(4);
                case 3 -> c.skip(c.u8());
                case 14 -> throw new IOException("Skeletal animation is not supported yet");
                default -> throw new IOException("Unsupported animation definition");
            }
        }
        if (frameIds == null) throw new IOException("Animation has no frames");
        durations = delays;
        frames = new Frame[frameIds.length];
        for (int i = 0; i < frameIds.length; i++) frames[i] = frame(cache, frameIds[i]);
    }

    static final class Frame {
        int[] types;
        int[][] labels;
        final List<int[]> transforms = new ArrayList<>();
    }

    /**
     * A frame file holds a skeleton id, a transform count and one flag byte per slot, followed by
     * the values. c walks the flags while v starts at 3 + count and reads the values, so the two
     * must stay in step.
     */
    static Frame frame(AnimationCache cache, int id) throws IOException {
        byte[] bytes = cache.file(0, id >>> 16, id & 0xFFFF);
        AssetCursor c = new AssetCursor(bytes);
        int skeletonId = c.u16();
        int transformCount = c.u8();
        // The skeleton holds a slot count, one type per slot, one label count per slot and then
        // the labels.
        AssetCursor b = new AssetCursor(cache.file(1, skeletonId, 0));
        Frame f = new Frame();
        int length = b.u8();
        f.types = new int[length];
        f.labels = new int[length][];
        for (int i = 0; i < length; i++) f.types[i] = b.u8();
        for (int i = 0; i < length; i++) f.labels[i] = new int[b.u8()];
        for (int[] labels : f.labels) for (int i = 0; i < labels.length; i++) labels[i] = b.u8();
        if (transformCount > length) throw new IOException("Invalid animation skeleton");
        AssetCursor v = new AssetCursor(bytes);
        v.skip(3 + transformCount);
        int last = -1;
        for (int i = 0; i < transformCount; i++) {
            int flags = c.u8();
            if (flags == 0) continue;
            // Before a transform that is not type 0, the nearest earlier type 0 slot after the
            // last one emitted is added with zero offsets, so a pivot gets set first. With types 0
            // and 1 and only slot 1 flagged, slots 0 and 1 are both emitted.
            if (f.types[i] != 0) {
                for (int previous = i - 1; previous > last; previous--)
                    if (f.types[previous] == 0) {
                        f.transforms.add(new int[]{previous, 0, 0, 0});
                        break;
                    }
            }
            // Values that are absent default to 0, or to 128 for type 3, which apply treats as an
            // unchanged scale.
            int defaultValue = f.types[i] == 3 ? 128 : 0;
            int[] transform = {
                    i,
                    (flags & 1) != 0 ? v.smart() : defaultValue,
                    (flags & 2) != 0 ? v.smart() : defaultValue,
                    (flags & 4) != 0 ? v.smart() : defaultValue
            };
            if (f.types[i] == 2) {
                // Each type 2 value is rebuilt as its low byte shifted left by 3 plus bits 8 to
                // 10, so 258 becomes 2 × 8 + 1 = 17.
                for (int axis = 1; axis < 4; axis++) transform[axis] = ((transform[axis] & 0xFF) << 3) + (transform[axis] >> 8 & 7);
            }
            f.transforms.add(transform);
            last = i;
        }
        // The value cursor must stop exactly at the end of the file.
        if (v.pos != bytes.length) throw new IOException("Invalid animation frame length");
        return f;
    }

    static void apply(Frame frame, int[] labels, int[] x, int[] y, int[] z) {
        int pivotX = 0;
        int pivotY = 0;
        int pivotZ = 0;
        for (int[] transform : frame.transforms) {
            int type = frame.types[transform[0]];
            int a = transform[1];
            int b = transform[2];
            int c = transform[3];
            int[] groups = frame.labels[transform[0]];
            // Type 0 sets the pivot to the integer mean of the matched vertices plus its offsets;
            // with no matching vertices the pivot is just the offsets. Each type 0 replaces the
            // previous pivot.
            if (type == 0) {
                int count = 0;
                pivotX = 0;
                pivotY = 0;
                pivotZ = 0;
                for (int group : groups)
                    for (int i = 0; i < x.length; i++)
                        if (labels[i] == group) {
                            pivotX += x[i];
                            pivotY += y[i];
                            pivotZ += z[i];
                            count++;
                        }
                if (count > 0) {
                    pivotX /= count;
                    pivotY /= count;
                    pivotZ /= count;
                }
                pivotX += a;
                pivotY += b;
                pivotZ += c;
                continue;
            }
            for (int group : groups)
                for (int i = 0; i < x.length; i++) {
                    if (labels[i] != group) continue;
                    if (type == 1) {
                        x[i] += a;
                        y[i] += b;
                        z[i] += c;
                    } else if (type == 2) {
                        int px = x[i] - pivotX;
                        int py = y[i] - pivotY;
                        int pz = z[i] - pivotZ;
                        // The rotation uses sine and cosine scaled by 65536, shifted back by 16,
                        // around the pivot in the order c, a, b; zero angles are skipped.
                        if (c != 0) {
                            int nx = py * sin(c) + px * cos(c) >> 16;
                            py = py * cos(c) - px * sin(c) >> 16;
                            px = nx;
                        }
                        if (a != 0) {
                            int ny = py * cos(a) - pz * sin(a) >> 16;
                            pz = py * sin(a) + pz * cos(a) >> 16;
                            py = ny;
                        }
                        if (b != 0) {
                            int nx = pz * sin(b) + px * cos(b) >> 16;
                            pz = pz * cos(b) - px * sin(b) >> 16;
                            px = nx;
                        }
                        x[i] = px + pivotX;
                        y[i] = py + pivotY;
                        z[i] = pz + pivotZ;
                    } else if (type == 3) {
                        // Scales by value / 128 around the pivot, so 256 doubles each distance and
                        // 64 halves it.
                        x[i] = (x[i] - pivotX) * a / 128 + pivotX;
                        y[i] = (y[i] - pivotY) * b / 128 + pivotY;
                        z[i] = (z[i] - pivotZ) * c / 128 + pivotZ;
                    }
                }
        }
    }

    /**
     * Adds eight times the first value of each type 5 transform to the alpha of matched vertices,
     * clamped to 0..255, so alpha 200 with value 10 becomes 255.
     */
    static void applyAlpha(Frame frame, int[] labels, int[] alpha) {
        for (int[] transform : frame.transforms) {
            if (frame.types[transform[0]] != 5) continue;
            for (int group : frame.labels[transform[0]])
                for (int i = 0; i < alpha.length; i++)
                    if (labels[i] == group) alpha[i] = Math.max(0, Math.min(255, alpha[i] + transform[1] * 8));
        }
    }

    /**
     * Gives the sine scaled by 65536, for the fixed-point rotation in apply.
     */
    private static int sin(int angle) {
        return (int) (65536d * Math.sin(angle * 0.0030679615757712823d));
    }

    private static int cos(int angle) {
        return (int) (65536d * Math.cos(angle * 0.0030679615757712823d));
    }
}
