package com.valterex.mobile.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decodes one bit-packed player update per call against the player list kept from the previous
 * call. Public maps are replaced, never mutated, so a reference read earlier stays a consistent
 * snapshot.
 */
public final class PlayerTracker {
    public static final class Player {
        public final int index;
        public final int x;
        public final int y;
        public final int plane;
        public final PlayerAppearance appearance;

        Player(int index, int x, int y, int plane, PlayerAppearance appearance) {
            this.index = index;
            this.x = x;
            this.y = y;
            this.plane = plane;
            this.appearance = appearance;
        }

        Player step(int direction) {
            // Direction 0..7 indexes these tables. For example, 0 is (-1,+1) and 7 is (+1,-1).
            int[] deltaX = {-1, 0, 1, -1, 1, -1, 0, 1};
            int[] deltaY = {1, 1, 1, 0, 0, -1, -1, -1};
            return new Player(index, x + deltaX[direction], y + deltaY[direction], plane, appearance);
        }
    }

    private List<Player> previous = Collections.emptyList();
    private final Map<Integer, PlayerAppearance> appearances = new HashMap<>();
    public Map<Integer, CombatVisual> combat = Collections.emptyMap();
    public Map<Integer, Integer> targets = Collections.emptyMap();
    public Map<Integer, ActorVisual> animations = Collections.emptyMap();
    public Map<Integer, List<ActorVisual>> effects = Collections.emptyMap();
    public Map<Integer, String> spoken = Collections.emptyMap();
    /** The local player's (key -1) last appearance, null until one arrives. */
    public PlayerAppearance localAppearance;
    private List<String> chats = Collections.emptyList();

    public List<String> chats() { return chats; }

    public void clear() {
        combat = Collections.emptyMap();
        previous = Collections.emptyList();
        appearances.clear();
        localAppearance = null;
        targets = Collections.emptyMap();
        animations = Collections.emptyMap();
        effects = Collections.emptyMap();
        spoken = Collections.emptyMap();
        chats = Collections.emptyList();
    }

    /**
     * All state is committed only after the whole payload parses. A thrown IOException leaves the
     * tracker unchanged. Key -1 stands for the local player.
     */
    public List<Player> update(byte[] payload, LocalPlayerPosition.Position local) throws IOException {
        Map<Integer, CombatVisual> updatedCombat = new HashMap<>(combat);
        Map<Integer, Integer> updatedTargets = new HashMap<>(targets);
        Map<Integer, String> updatedSpoken = new LinkedHashMap<>();
        Map<Integer, ActorVisual> updatedAnimations = new HashMap<>(animations);
        Map<Integer, List<ActorVisual>> updatedEffects = new HashMap<>(effects);
        Cursor input = new Cursor(payload);
        List<Integer> updates = new ArrayList<>();
        // The local player's movement bits are consumed but not applied. Only its update flag is
        // kept.
        if (input.bits(1) != 0) {
            int type = input.bits(2);
            final boolean stateUpdate;
            if (type == 0) {
                stateUpdate = true;
            } else if (type == 1) {
                input.bits(3);
                stateUpdate = input.bits(1) != 0;
            } else if (type == 2) {
                input.bits(6);
                stateUpdate = input.bits(1) != 0;
            } else {
                input.bits(3);
                stateUpdate = input.bits(1) != 0;
                input.bits(14);
            }
            if (stateUpdate) {
                updates.add(-1);
            }
        }
        int active = input.bits(8);
        // Existing players are listed in previous order and can only stay or be removed, never
        // added, here.
        if (active > previous.size()) {
            throw new IOException("Player list mismatch");
        }
        List<Player> next = new ArrayList<>();
        Map<Integer, PlayerAppearance> nextAppearances = new HashMap<>(appearances);
        PlayerAppearance nextLocal = localAppearance;
        for (int index = 0; index < active; index++) {
            Player current = previous.get(index);
            boolean retained = true;
            if (input.bits(1) != 0) {
                int type = input.bits(2);
                // Type 0 is update only, 3 is removal, 1 is one step and 2 is two steps; 1 and 2
                // are followed by an update bit.
                if (type == 0) {
                    updates.add(current.index);
                } else if (type == 3) {
                    retained = false;
                } else {
                    current = current.step(input.bits(3));
                    if (type == 2) current = current.step(input.bits(3));
                    if (input.bits(1) != 0) updates.add(current.index);
                }
            }
            if (retained) next.add(current);
        }
        Set<Integer> occupied = new HashSet<>();
        for (Player player : next) occupied.add(player.index);
        // New players follow until the 2047 sentinel or until fewer than 11 bits remain.
        while (input.remaining() >= 11) {
            int index = input.bits(11);
            if (index == 2047) break;
            // Duplicate indices are rejected. The cap of 255 matches the 8-bit count read on the
            // next update.
            if (!occupied.add(index) || next.size() >= 255) throw new IOException("Invalid player index");
            boolean stateUpdate = input.bits(1) != 0;
            input.bits(1);
            int deltaY = input.bits(5);
            // 5-bit two's complement, with y read before x: 30 becomes -2.
            if (deltaY > 15) deltaY -= 32;
            int deltaX = input.bits(5);
            if (deltaX > 15) deltaX -= 32;
            if (local == null) {
                throw new IOException("Missing local position");
            }
            next.add(new Player(index, local.worldX + deltaX, local.worldY + deltaY, local.plane, nextAppearances.get(index)));
            if (stateUpdate) updates.add(index);
        }
        // Mask blocks start on the next whole byte: bit 13 becomes byte 2.
        input.pos = (input.bit + 7) / 8;
        // Blocks follow the order collected above: local player, then existing players, then new
        // ones. Fields must be read in exactly this flag order.
        for (int index : updates) {
            int flags = input.u8();
            if ((flags & 0x40) != 0) flags |= input.u8() << 8;
            // Any bit above 0x7ff aborts, because its length would be unknown.
            if ((flags & ~0x7ff) != 0) throw new IOException("Unknown player mask");
            if ((flags & 0x400) != 0) input.skip(9);
            if ((flags & 0x100) != 0) {
                int count = input.le16();
                List<ActorVisual> values = new ArrayList<>();
                for (int item = 0; item < count; item++) {
                    int graphic = input.le16();
                    int valueHeight = input.i32();
                    if (graphic != 65535) {
                        // The high half is shifted as a signed value and the low half is unsigned.
                        // Entries with graphic 65535 are consumed but dropped.
                        int height = valueHeight >> 16;
                        int delay = valueHeight & 65535;
                        values.add(new ActorVisual(graphic, height, delay));
                    }
                }
                updatedEffects.put(index, Collections.unmodifiableList(values));
            }
            if ((flags & 8) != 0) {
                int animation = input.le16();
                // Negated byte: raw 250 gives delay 6.
                int delay = -input.u8() & 255;
                updatedAnimations.put(index, new ActorVisual(animation, 0, delay));
            }
            if ((flags & 4) != 0) {
                StringBuilder publicText = new StringBuilder();
                // Reads until byte 10. A missing terminator throws from u8().
                for (int value; (value = input.u8()) != 10; ) {
                    publicText.append((char) value);
                }
                if (publicText.length() > 0) {
                    updatedSpoken.put(index, publicText.charAt(0) == '~' ? publicText.substring(1) : publicText.toString());
                }
            }
            if ((flags & 0x80) != 0) {
                input.skip(3);
                // Negated length; the bytes are stored in reverse order.
                int length = -input.u8() & 255;
                input.need(length);
                byte[] encoded = new byte[length];
                for (int value = length - 1; value >= 0; value--) {
                    encoded[value] = (byte) input.u8();
                }
                String chat = ChatCodec.decode(encoded);
                // Overwrites text from flag 4 for the same player.
                updatedSpoken.put(index, chat);
            }
            if ((flags & 0x01) != 0) updatedTargets.put(index, input.le16());
            if ((flags & 0x10) != 0) {
                int length = -input.u8() & 255;
                input.need(length);
                // Decoded from a copy, then the cursor skips the block. The local player's
                // appearance (key -1) is kept apart, in localAppearance.
                PlayerAppearance player = PlayerAppearance.decode(Arrays.copyOfRange(payload, input.pos, input.pos + length));
                input.skip(length);
                if (index >= 0) nextAppearances.put(index, player);
                else nextLocal = player;
            }
            if ((flags & 0x02) != 0) input.skip(4);
            if ((flags & 0x20) != 0) readHit(input, updatedCombat, index, false);
            if ((flags & 0x200) != 0) readHit(input, updatedCombat, index, true);
        }
        // The payload must be consumed exactly.
        if (input.pos != payload.length) throw new IOException("Trailing player data");
        List<Player> result = new ArrayList<>();
        for (Player player : next) {
            // Rebuilt so players whose appearance arrived in this payload carry it.
            result.add(new Player(player.index, player.x, player.y, player.plane, nextAppearances.get(player.index)));
        }
        // Keeps the local player's entries while dropping those of players no longer listed.
        occupied.add(-1);
        updatedCombat.keySet().retainAll(occupied);
        combat = Collections.unmodifiableMap(updatedCombat);
        updatedTargets.keySet().retainAll(occupied);
        targets = Collections.unmodifiableMap(updatedTargets);
        updatedAnimations.keySet().retainAll(occupied);
        updatedEffects.keySet().retainAll(occupied);
        animations = Collections.unmodifiableMap(updatedAnimations);
        effects = Collections.unmodifiableMap(updatedEffects);
        // Replaced rather than merged, so only this payload's speech is kept.
        spoken = Collections.unmodifiableMap(new LinkedHashMap<>(updatedSpoken));
        List<String> lines = new ArrayList<>();
        for (Map.Entry<Integer, String> chat : updatedSpoken.entrySet()) {
            // The local player is left out of chat lines. Lines keep payload order.
            if (chat.getKey() < 0) continue;
            PlayerAppearance chatter = nextAppearances.get(chat.getKey());
            String name = chatter == null ? "Player" : RankIcons.prefix(chatter.rights, chatter.hideDonor) + chatter.displayName;
            lines.add(name + ": " + chat.getValue());
        }
        chats = Collections.unmodifiableList(lines);
        appearances.clear();
        appearances.putAll(nextAppearances);
        localAppearance = nextLocal;
        previous = Collections.unmodifiableList(result);
        return previous;
    }

    /**
     * Type and health are byte-transformed differently per variant. For raw type 130, the first
     * variant gives 2 and the second gives 254.
     */
    private static void readHit(Cursor input, Map<Integer, CombatVisual> combat, int index, boolean second) throws IOException {
        int damage = input.u8();
        int rawType = input.u8();
        int type = (second ? 128 - rawType : rawType - 128) & 255;
        int source = input.i32();
        int healthNegative = input.u8();
        int maximumNegative = input.u8();
        // The first variant negates health modulo 256 and the second negates maximum.
        int health = second ? healthNegative : (-healthNegative) & 255;
        int maximum = second ? -maximumNegative & 255 : maximumNegative;
        CombatVisual previous = combat.get(index);
        combat.put(index, CombatVisual.add(previous, damage, type, source, health, maximum, CombatVisual.now()));
    }

    /**
     * Bits are read MSB-first through `bit`; bytes are read through `pos`. The two positions
     * advance independently.
     */
    static final class Cursor {
        final byte[] data;
        int bit;
        int pos;

        Cursor(byte[] data) {
            this.data = data;
        }

        int remaining() {
            return data.length * 8 - bit;
        }

        int bits(int count) throws IOException {
            if (remaining() < count) throw new IOException("Truncated player bits");
            int value = 0;
            while (count-- > 0) {
                value = (value << 1) | ((data[bit / 8] >> (7 - (bit % 8))) & 1);
                bit++;
            }
            return value;
        }

        void need(int bytes) throws IOException {
            // Negative counts are rejected as well as overruns.
            if (bytes < 0 || pos + bytes > data.length) throw new IOException("Truncated player mask");
        }

        int u8() throws IOException {
            need(1);
            return data[pos++] & 255;
        }

        int i32() throws IOException {
            // Big-endian, unlike le16.
            return (u8() << 24) | (u8() << 16) | (u8() << 8) | u8();
        }

        int le16() throws IOException {
            int low = u8();
            return low | (u8() << 8);
        }

        void skip(int bytes) throws IOException {
            need(bytes);
            pos += bytes;
        }
    }
}
