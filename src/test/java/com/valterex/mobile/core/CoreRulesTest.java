/*
 * Unit tests that feed the core classes hand-built byte payloads, grids and sockets and compare
 * what they decode or build against worked values. The bits, join and appearance helpers from
 * GameSessionTest build every payload, so the encodings here depend on how those helpers pack
 * their data. The player tracker test is order-dependent. Each update and each rejected payload
 * runs against the same tracker, so later assertions depend on the state earlier calls left
 * behind. The probe test runs a one-shot server thread on a loopback port and waits for it to
 * finish.
 */
package com.valterex.mobile.core;

import static com.valterex.mobile.core.GameSessionTest.appearance;
import static com.valterex.mobile.core.GameSessionTest.bits;
import static com.valterex.mobile.core.GameSessionTest.join;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class CoreRulesTest {
    /**
     * Renders players in list order as "index@x,y" joined by single spaces, so a whole update
     * result compares as one string; an empty list gives "".
     */
    static String where(List<PlayerTracker.Player> players) {
        return players.stream().map(p -> p.index + "@" + p.x + "," + p.y).collect(Collectors.joining(" "));
    }

    @Test
    void playerTrackerUpdatesAndRejects() throws IOException {
        PlayerTracker tracker = new PlayerTracker();
        LocalPlayerPosition.Position here = new LocalPlayerPosition.Position(3200, 3200, 0);
        // Rights 1 in this block are what give Bob's chat line its "@cr1@" prefix below.
        byte[] bob = appearance("bob", 1, 0);
        // Local update only; new players 5 at (+3, -2) and 9 at (0, 0). Player 5's masks: effect,
        // animation, text, target, appearance and the first hit variant.
        List<PlayerTracker.Player> first = tracker.update(join(
                bits(1, 1, 0, 2, 0, 8, 5, 11, 1, 1, 0, 1, 30, 5, 3, 5, 9, 11, 0, 1, 0, 1, 0, 5, 0, 5, 2047, 11),
                0x10, -47, appearance("me", 0, 0),
                0x7D, 0x01, 1, 0, 0xE8, 0x03, 0, 2, 0, 5, 0x10, 0, 250, 126, 104, 105, 10, 3, 0, -47, bob,
                7, 131, 0, 0, 0, 9, 246, 99), here);
        // Player 5's offset (+3, -2) from here (3200, 3200) gives 3203,3198; player 9 at (0, 0)
        // sits on the local tile.
        assertEquals("5@3203,3198 9@3200,3200", where(first));
        // Names come back capitalised from the lower-case base-37 blocks, and player 5's target is
        // 3.
        assertEquals(List.of("Me", "Bob", List.of("@cr1@Bob: hi"), 3), List.of(tracker.localAppearance.displayName,
                first.get(0).appearance.displayName, tracker.chats(), tracker.targets.get(5)));
        // Effects are kept as a list per player index, while animations hold a single visual per
        // player.
        ActorVisual effect = tracker.effects.get(5).get(0), animation = tracker.animations.get(5);
        assertEquals(List.of(1000, 2, 5, 16, 6), List.of(effect.id, effect.height, effect.delay, animation.id, animation.delay));
        // Player 5 runs east then north with the second hit variant; player 9 is removed.
        assertEquals("5@3204,3199", where(tracker.update(join(
                bits(0, 1, 2, 8, 1, 1, 2, 2, 4, 3, 1, 3, 1, 1, 1, 1, 3, 2, 2047, 11), 0x40, 0x02, 4, 130, 0, 0, 0, 0, 8, 156), here)));
        // The hit from the first update (damage 7, source 9) is still first in the list after the
        // second update adds damage 4, so hits build up per player across updates.
        CombatVisual combat = tracker.combat.get(5);
        assertEquals(List.of(7, 3, 9, 4, 254, 8, 100), List.of(combat.hits.get(0).damage, combat.hits.get(0).type,
                combat.hits.get(0).source, combat.hits.get(1).damage, combat.hits.get(1).type, combat.health, combat.maximum));
        // The chat list reflects only the latest update, which carried no text mask, so Bob's line
        // from the first update is gone.
        assertEquals(List.of(), tracker.chats());
        // A count above the list, a duplicate index, an unknown mask bit, trailing data after a new
        // local appearance, a truncated payload: each throws and changes nothing.
        byte[] local = bits(1, 1, 0, 2, 1, 8, 0, 1, 2047, 11);
        // Each row pairs a malformed payload with the exact IOException message expected for it.
        Object[][] bad = {{bits(0, 1, 2, 8), "Player list mismatch"},
                {bits(0, 1, 1, 8, 0, 1, 5, 11, 0, 1, 0, 1, 0, 5, 0, 5), "Invalid player index"},
                {join(local, 0x40, 0x08), "Unknown player mask"},
                {join(local, 0x10, -47, appearance("you", 0, 0), 0), "Trailing player data"},
                {new byte[0], "Truncated player bits"}};
        for (Object[] payload : bad)
            assertEquals(payload[1], assertThrows(IOException.class, () -> tracker.update((byte[]) payload[0], here)).getMessage());
        // Adding a new player (index 6) needs a local position, so passing null fails even though
        // the payload itself is well formed.
        assertEquals("Missing local position", assertThrows(IOException.class,
                () -> tracker.update(bits(0, 1, 1, 8, 0, 1, 6, 11, 0, 1, 0, 1, 0, 5, 0, 5), null)).getMessage());
        // After all the rejected payloads, player 5 is still at the position from the second
        // update. The local name is still "Me" rather than the rejected "you", so no failed update
        // left partial state behind.
        assertEquals("5@3204,3199", where(tracker.update(bits(0, 1, 1, 8, 0, 1), here)));
        assertEquals("Me", tracker.localAppearance.displayName);
    }

    @Test
    void chatTextAndRankPrefixes() {
        // h, then c split over two bytes, e, ] (the last index, 60), z, 9 and !.
        assertEquals("hce]z9!", ChatCodec.decode(new byte[] {0x6D, 0x21, (byte) 0xFF, (byte) 0xDD, (byte) 0xE7, (byte) 0xE9}));
        // The flag hides the rank 4 prefix but not the rank 2 one, while rank 0 gives no prefix
        // either way.
        assertEquals(List.of("", "@cr2@", "", "@cr4@"), List.of(RankIcons.prefix(0, false), RankIcons.prefix(2, true),
                RankIcons.prefix(4, true), RankIcons.prefix(4, false)));
    }

    @Test
    void appearanceBlock() throws IOException {
        // The underscore decodes to a space and each word is capitalised; the hideDonor byte of 1
        // reads as true.
        PlayerAppearance player = PlayerAppearance.decode(appearance("zed_ab9", 5, 1));
        assertEquals(List.of(5, true, "Zed Ab9"), List.of(player.rights, player.hideDonor, player.displayName));
        // Cutting the 47-byte block to 46 drops its final byte, which decode must report rather
        // than read past.
        assertThrows(IOException.class, () -> PlayerAppearance.decode(Arrays.copyOf(appearance("a", 0, 0), 46)));
    }

    @Test
    void walkRoutesFindNearestAndPack() {
        // Tiles are indexed x * 104 + y. 0x200000 on every tile blocks it, and the loop clears x =
        // 10 for y 10 to 12, then y = 12 for x 10 to 12, leaving one L-shaped path.
        int[] walls = new int[104 * 104];
        Arrays.fill(walls, 0x200000);
        for (int step = 0; step <= 2; step++) walls[10 * 104 + 10 + step] = walls[(10 + step) * 104 + 12] = 0;
        // Turns at (10, 12), ends at (12, 12): X 3210 with +128 on its low byte, offset (2, 0), Y 3312, 0.
        assertArrayEquals(new byte[] {(byte) (3210 + 128), 3210 >> 8, 2, 0, (byte) 3312, 3312 >> 8, 0},
                WalkRoute.find(walls, 3200, 3300, 10, 10, 12, 12).payload());
        // Only the destination tile (20, 20) is blocked. The exact route from (10, 20) is refused,
        // while nearest settles on the open neighbour (19, 20) on the approach side.
        int[] open = new int[104 * 104];
        open[20 * 104 + 20] = 0x200000;
        assertNull(WalkRoute.find(open, 0, 0, 10, 20, 20, 20));
        WalkRoute near = WalkRoute.nearest(open, 0, 0, 10, 20, 20, 20);
        assertEquals(List.of(19, 20), List.of(near.destinationX, near.destinationY));
    }

    @Test
    void viewportMapsAndClamps() {
        // A 100 by 50 view on a 300 by 300 surface scales by 3 to 300 by 150, centred with top
        // (300 - 150) / 2 = 75. mapX(150) gives 150 / 3 = 50. A y of 10 lies above the content and
        // clamps to 0, and x 1000 clamps to the last column, 99.
        ScaledViewport view = new ScaledViewport(100, 50);
        view.update(300, 300);
        assertEquals(List.of(0, 75, 300, 150, 50, 0, 99, true, false), List.of(view.getLeft(), view.getTop(), view.getWidth(),
                view.getHeight(), view.mapX(150), view.mapY(10), view.mapX(1000), view.contains(150, 100), view.contains(150, 10)));
        // With a zero-width surface nothing is contained and mapping gives 0.
        view.update(0, 300);
        assertEquals(List.of(false, 0), List.of(view.contains(150, 100), view.mapX(150)));
    }

    @Test
    void touchPressMoveRelease() {
        TouchState touch = new TouchState();
        touch.press(5, 6, 100);
        touch.move(7, 8);
        assertTrue(touch.isDown());
        // Release clears only the down flag; the last moved position (7, 8) and the press time 100
        // stay readable.
        touch.release();
        assertEquals(List.of(7, 8, false, 100L), List.of(touch.getX(), touch.getY(), touch.isDown(), touch.getPressedAtMillis()));
    }

    @Test
    void loginSolveBucketAndPacket() throws Exception {
        LoginAttempt login = new LoginAttempt();
        // Difficulty 0 is met by the nonce 0.
        assertEquals(0, login.solve(1, 0, "seed"));
        long nonce = login.solve(1, 8, "seed");
        // The hashed text is the version and difficulty in hex ("1", "8"), then the seed, then the
        // nonce in hex. Difficulty 8 means the digest's first byte is zero.
        assertEquals(0, MessageDigest.getInstance("SHA-256").digest(("18seed" + Long.toHexString(nonce)).getBytes())[0]);
        // Difficulty 25 is refused with an IOException.
        assertThrows(IOException.class, () -> login.solve(1, 25, "seed"));
        // "zzzz" hashes to 1,353,560, whose bits 16 to 20 are 20; trailing unsupported characters do not count.
        assertEquals(List.of(0, 20, 20), List.of(LoginAttempt.nameBucket("a"), LoginAttempt.nameBucket("zzzz"), LoginAttempt.nameBucket("ZZZZ!!")));
        int[] key = {1, 2, 3, 4};
        // Exponent 1 leaves the block readable.
        byte[] packet = LoginAttempt.packet("user", "pass".toCharArray(), 7, "id", key, LoginAttempt.MODULUS, BigInteger.ONE);
        // The expected plain block is 36 bytes: 10, the four key ints, the 7, then the lines
        // "user", "pass", two empty lines and "id", each ended by a newline (1 + 16 + 4 + 15).
        byte[] block = ByteBuffer.allocate(36).put((byte) 10).putInt(1).putInt(2).putInt(3).putInt(4).putInt(7)
                .put("user\npass\n\n\nid\n".getBytes(StandardCharsets.ISO_8859_1)).array();
        // The length byte counts the bytes after it.
        assertEquals(List.of(16, packet.length - 2, 255, 370, 36), List.of(packet[0] & 255, packet[1] & 255, packet[2] & 255, ByteBuffer.wrap(packet, 3, 2).getShort() & 65535, packet[42] & 255));
        // With exponent 1 the block stays as written, so it appears unchanged after the 43 header
        // bytes, whose last byte (36) gives its length.
        assertArrayEquals(block, Arrays.copyOfRange(packet, 43, packet.length));
        // A two-character username is refused, as is a modulus of 10 below.
        assertThrows(IOException.class, () -> LoginAttempt.packet("ab", "pass".toCharArray(), 7, "id", key, LoginAttempt.MODULUS, BigInteger.ONE));
        assertThrows(IOException.class, () -> LoginAttempt.packet("user", "pass".toCharArray(), 7, "id", key, BigInteger.TEN, BigInteger.ONE));
    }

    @Test
    void probeReadsTheChallengeDifficulty() throws Exception {
        // Port 0 lets the system pick a free port, read back through getLocalPort.
        try (ServerSocket listener = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                try (Socket socket = listener.accept()) {
                    // Handshake: a long, code 0, a long; then challenge 60 of 7 bytes, difficulty 20, seed "ab".
                    socket.getOutputStream().write(join(new byte[17], 60, 0, 7, 0, 1, 0, 20, 97, 98, 0));
                    // Reading to end of stream keeps the socket open until the probe closes its
                    // side, which lets the thread finish.
                    socket.getInputStream().readAllBytes();
                } catch (IOException ignored) {
                }
            });
            server.start();
            try (ServerProbe probe = new ServerProbe()) {
                assertEquals(20, probe.check("localhost", listener.getLocalPort()));
            }
            // The thread ends only after the probe, closed by the try block above, has shut its
            // connection.
            server.join();
        }
    }
}
