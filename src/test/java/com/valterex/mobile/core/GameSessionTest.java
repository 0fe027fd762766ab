/*
 * End-to-end test of a game session over a loopback socket pair, plus static helpers that build
 * the byte payloads used by this file, CoreRulesTest and LoginAttemptTest. Outgoing walk and
 * command frames are read back and decoded with a separate ISAAC instance built from the same key.
 * Scripted server frames, encrypted with their own stream, are then fed to receive, and the
 * callbacks and state snapshots are compared with worked values. After the server stops sending,
 * walk and command report failure.
 */
package com.valterex.mobile.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class GameSessionTest {
    /** Packs (value, width) pairs MSB first. */
    static byte[] bits(int... pairs) {
        // Sums the widths, the odd-position entries. For example, bits(1, 1, 3, 2) packs "1" then
        // "11" into one byte, 0xE0, and the unused low bits stay zero.
        int total = 0;
        for (int i = 1; i < pairs.length; i += 2) total += pairs[i];
        byte[] out = new byte[(total + 7) / 8];
        for (int i = 0, bit = 0; i < pairs.length; i += 2)
            for (int shift = pairs[i + 1] - 1; shift >= 0; shift--, bit++)
                if ((pairs[i] >> shift & 1) != 0) out[bit / 8] |= (byte) (0x80 >>> bit % 8);
        return out;
    }

    /** Byte arrays and single bytes (low 8 bits of an int), in order. */
    static byte[] join(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Integer parts go through write(int), which keeps the low 8 bits, so both -47 and 0xE8
        // become single bytes; any other part type fails the cast.
        for (Object part : parts) if (part instanceof byte[] bytes) out.writeBytes(bytes); else out.write((Integer) part);
        return out.toByteArray();
    }

    /** A 47-byte appearance block with one worn item and a base-37 name ("_" for a space). */
    static byte[] appearance(String name, int rights, int hideDonor) {
        long hash = 0;
        // Base 37 with '_' as 0, letters a to z as 1 to 26 and digits as 27 to 36, so "me" is 13 *
        // 37 + 5 = 486.
        for (char c : name.toCharArray()) hash = hash * 37 + (c == '_' ? 0 : c <= '9' ? c - '0' + 27 : c - 'a' + 1);
        // Layout: two zero bytes, 2, 16, thirty zeros, the 8-byte name hash at offset 34, three
        // zeros, rights at 45 and hideDonor at 46, for 47 bytes in all.
        return ByteBuffer.allocate(47).put(new byte[2]).put((byte) 2).put((byte) 16).put(new byte[30])
                .putLong(hash).put(new byte[3]).put((byte) rights).put((byte) hideDonor).array();
    }

    static void send(OutputStream out, GameSession.Isaac cipher, int opcode, boolean sized, byte[] payload) throws IOException {
        // The opcode is offset by the next cipher value. write(int) keeps the low byte, so the sum
        // wraps modulo 256, and a sized frame adds a two-byte big-endian length.
        out.write(opcode + cipher.next());
        if (sized) out.write(new byte[] {(byte) (payload.length >> 8), (byte) payload.length});
        out.write(payload);
    }

    @Test
    void sessionReportsTheWorldAndSendsFrames() throws Exception {
        int[] key = {1, 2, 3, 4};
        try (ServerSocket listener = new ServerSocket(0);
             Socket client = new Socket("localhost", listener.getLocalPort());
             Socket server = listener.accept()) {
            GameSession session = new GameSession(client, key);
            List<GameState.Snapshot> states = new ArrayList<>();
            // Each state change yields one snapshot. Four are expected: the region, the placement
            // and one for each of the two visual frames.
            session.onState(states::add);
            boolean[] open = new boolean[104 * 104];
            Arrays.fill(open, true);
            // This overload takes a boolean grid that is fully open; the route runs from (48, 50)
            // to (48, 53) with base 3152.
            WalkRoute route = WalkRoute.find(open, 3152, 3152, 48, 50, 48, 53);
            assertTrue(session.walk(route));
            assertTrue(session.command(new GameCommand("tele 1 2")));
            // Commands are refused when they contain a newline or run past 80 characters.
            assertThrows(IllegalArgumentException.class, () -> new GameCommand("a\n"));
            assertThrows(IllegalArgumentException.class, () -> new GameCommand("a".repeat(81)));
            DataInputStream in = new DataInputStream(server.getInputStream());
            // Copying the key gives the decoder its own array, and reading frames in send order
            // keeps its values in step with the session's.
            GameSession.Isaac decode = new GameSession.Isaac(key.clone());
            for (Object[] frame : new Object[][] {{164, route.payload()}, {103, "tele 1 2\n".getBytes(StandardCharsets.ISO_8859_1)}}) {
                // Undoing the cipher offset and masking to a byte recovers the opcode; these
                // outgoing frames carry a one-byte length.
                assertEquals(frame[0], (in.read() - decode.next()) & 255);
                byte[] payload = new byte[in.read()];
                in.readFully(payload);
                assertArrayEquals((byte[]) frame[1], payload);
            }

            OutputStream out = server.getOutputStream();
            // Inbound frames use their own stream seeded 51 to 54, which the session must
            // reproduce to read the opcodes.
            GameSession.Isaac encode = new GameSession.Isaac(new int[] {51, 52, 53, 54});
            // Region 400, 400: base 3152.
            send(out, encode, 73, false, join(1, 16, 1, 144));
            // The local player placed at (48, 50) on plane 1; player 7 one tile west and north of it.
            byte[] me = appearance("me", 0, 0), zed = appearance("zed_ab", 2, 0);
            send(out, encode, 81, true, join(bits(1, 1, 3, 2, 1, 2, 1, 1, 1, 1, 50, 7, 48, 7, 0, 8,
                    7, 11, 1, 1, 1, 1, 1, 5, 31, 5, 2047, 11), 0x10, -47, me,
                    0x90, 0, 0, 0, -4, 0x91, 0x61, 0x02, 0x65, -47, zed));
            send(out, encode, 85, false, join(206, 208));
            // Id 0x03E8 is 1000, with height 100 and delay 30, matching the still visual checked
            // below.
            send(out, encode, 4, false, join(0x23, 0x03, 0xE8, 100, 0, 30));
            send(out, encode, 117, false, join(0, 5, -3, -1, -2, 0x01, 0xF4, 10, 20, 0, 10, 0, 40, 16, 64));
            send(out, encode, 200, true, join(9, 9));
            // Closing the server's output gives the client end of stream, which lets receive
            // return after the last frame.
            server.shutdownOutput();

            List<Object> progress = new ArrayList<>(), regions = new ArrayList<>(), places = new ArrayList<>(), names = new ArrayList<>();
            session.receive(progress::add, region -> regions.add(Arrays.toString(region)),
                    place -> places.add(List.of(place.worldX, place.worldY, place.plane)), look -> names.add(look.displayName));
            assertEquals(List.of("Loading the map...", "Entered the world."), progress);
            // Region 400 gives base 3152, so local (48, 50) becomes world 3200, 3202.
            assertEquals(List.of("[400, 400]", List.of(3200, 3202, 1), "Me"), List.of(regions.get(0), places.get(0), names.get(0)));
            assertEquals(List.of(1, 1, 1, 4), List.of(regions.size(), places.size(), names.size(), states.size()));
            assertArrayEquals(new int[] {400, 400}, states.get(0).region);
            // The region snapshot comes before placement, so it has no position yet.
            assertNull(states.get(0).position);
            GameState.Snapshot placed = states.get(1);
            PlayerTracker.Player other = placed.players.get(0);
            assertEquals(List.of(7, 3199, 3203, 1, "Zed Ab", "Me"),
                    List.of(other.index, other.x, other.y, other.plane, other.appearance.displayName, placed.appearance.displayName));
            assertEquals(List.of("@cr2@Zed Ab: hi there"), placed.chats);
            assertTrue(placed.visuals.isEmpty());
            WorldVisual still = states.get(2).visuals.get(0), shot = states.get(3).visuals.get(0);
            assertEquals(List.of(1000, 3202, 3205, 1, 100, 30, 20L, false), List.of(still.effect.id, still.x, still.y,
                    still.plane, still.effect.height, still.effect.delay, still.duration, still.projectile));
            assertEquals(List.of(500, 3200, 3202, 3205, 3199, 40, 80, 10, 620L, -2, 16, 64, true),
                    List.of(shot.effect.id, shot.x, shot.y, shot.endX, shot.endY, shot.effect.height, shot.endHeight,
                            shot.effect.delay, shot.duration, shot.target, shot.slope, shot.front, shot.projectile));
            // Once the server has stopped sending, both walk and command return false.
            assertFalse(session.walk(route));
            assertFalse(session.command(new GameCommand("yell")));
        }
    }
}
