package com.valterex.mobile.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * The game after an accepted login. receive() reads the server's packets on its caller's thread;
 * walk() and command() may send from other threads. Each opcode, in and out, is offset by the next
 * value of an ISAAC cipher seeded from the login key.
 */
public final class GameSession {
    /**
     * Incoming payload size by opcode: a fixed size, -1 for a size byte, -2 for a u16 size. The
     * opcodes read here have the sizes of their payloads and logout (109) has none; every other
     * opcode is taken to carry a u16 size.
     */
    private static final int[] SIZES = new int[256];

    static {
        Arrays.fill(SIZES, -2);
        SIZES[4] = 6;
        SIZES[73] = 4;
        SIZES[85] = 2;
        SIZES[109] = 0;
        SIZES[117] = 15;
    }

    private final Socket socket;
    private final Isaac outgoing;
    private final Isaac incoming;
    private final GameState state = new GameState();
    /** Set once receive has returned or thrown, or a write has failed. */
    private volatile boolean ended;
    private Consumer<GameState.Snapshot> stateChanged = snapshot -> {};

    /**
     * Seeds both ciphers at once, since the caller zeroes the key afterwards: the outgoing one from
     * the four words, the incoming one from each word + 50.
     */
    public GameSession(Socket socket, int[] key) {
        this.socket = socket;
        outgoing = new Isaac(key.clone());
        int[] seed = key.clone();
        for (int index = 0; index < seed.length; index++) {
            seed[index] += 50;
        }
        incoming = new Isaac(seed);
    }

    public void onState(Consumer<GameState.Snapshot> listener) {
        stateChanged = listener;
    }

    public boolean command(GameCommand command) {
        return send(103, command.payload);
    }

    public boolean walk(WalkRoute route) {
        return send(164, route.payload());
    }

    /**
     * Writes opcode + next outgoing value, a size byte and the payload. Synchronized so frames from
     * several threads neither interleave nor take cipher values out of order.
     */
    private synchronized boolean send(int opcode, byte[] payload) {
        if (ended) {
            return false;
        }
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) (opcode + outgoing.next());
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        try {
            OutputStream output = socket.getOutputStream();
            output.write(frame);
            output.flush();
            return true;
        } catch (IOException e) {
            ended = true;
            return false;
        }
    }

    /**
     * Reads packets until the server closes the socket at a packet boundary or sends logout (109).
     * A close inside a packet throws EOFException. The state goes to the onState listener after
     * packets 73, 81, 4 and 117.
     */
    public void receive(Consumer<String> loginProgress, Consumer<int[]> regionChanged,
                        Consumer<LocalPlayerPosition.Position> playerChanged,
                        Consumer<PlayerAppearance> appearanceChanged) throws IOException {
        try {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            LocalPlayerPosition local = state.local;
            // The tile that 4 and 117 are relative to, local to the region base.
            int tileX = 0;
            int tileY = 0;
            for (int first; (first = input.read()) >= 0; ) {
                int opcode = (first - incoming.next()) & 255;
                if (opcode == 109) {
                    return;
                }
                int size = SIZES[opcode];
                if (size == -1) {
                    size = input.readUnsignedByte();
                } else if (size == -2) {
                    size = input.readUnsignedShort();
                }
                byte[] payload = new byte[size];
                input.readFully(payload);
                ByteBuffer in = ByteBuffer.wrap(payload);
                WorldVisual visual = null;
                switch (opcode) {
                    case 73 -> {
                        // Only the low byte of regionX carries +128.
                        int regionX = (in.get() & 255) << 8 | (in.get() - 128 & 255);
                        int regionY = in.getShort() & 65535;
                        if (state.region == null) {
                            loginProgress.accept("Loading the map...");
                        }
                        state.region = new int[] {regionX, regionY};
                        local.region(regionX, regionY);
                        regionChanged.accept(new int[] {regionX, regionY});
                    }
                    case 81 -> {
                        LocalPlayerPosition.Position before = local.position;
                        PlayerAppearance appearance = state.tracker.localAppearance;
                        LocalPlayerPosition.Position position = local.update(payload);
                        state.players = state.tracker.update(payload, position);
                        if (position != before) {
                            if (before == null) {
                                loginProgress.accept("Entered the world.");
                            }
                            playerChanged.accept(position);
                        }
                        if (state.tracker.localAppearance != appearance) {
                            appearanceChanged.accept(state.tracker.localAppearance);
                        }
                    }
                    case 85 -> {
                        // y then x, each negated: 206 gives 50.
                        tileY = -in.get() & 255;
                        tileX = -in.get() & 255;
                        continue;
                    }
                    case 4, 117 -> {
                        // The offset's bits 4 to 6 move x and bits 0 to 2 move y from the tile.
                        int offset = in.get() & 255;
                        int x = local.baseX + tileX + (offset >> 4 & 7);
                        int y = local.baseY + tileY + (offset & 7);
                        int plane = local.position == null ? 0 : local.position.plane;
                        if (opcode == 4) {
                            // Graphic u16, height u8, delay u16; arguments are read left to right.
                            visual = new WorldVisual(in.getShort() & 65535, x, y, plane, in.get() & 255, in.getShort() & 65535);
                        } else {
                            int endX = x + in.get();
                            int endY = y + in.get();
                            int target = in.getShort();
                            int graphic = in.getShort() & 65535;
                            int height = (in.get() & 255) * 4;
                            int endHeight = (in.get() & 255) * 4;
                            int delay = in.getShort() & 65535;
                            int speed = in.getShort() & 65535;
                            visual = new WorldVisual(graphic, x, y, endX, endY, plane, height, endHeight, delay, speed,
                                    target, in.get() & 255, in.get() & 255, true);
                        }
                    }
                    default -> {
                        continue;
                    }
                }
                state.visuals = visual == null ? List.of() : List.of(visual);
                stateChanged.accept(state.snapshot());
            }
        } finally {
            ended = true;
        }
    }

    /**
     * The ISAAC generator. The seed words fill the first results before the usual initialisation,
     * and values are taken from the last result down, a new block of 256 being made when all are
     * used.
     */
    static final class Isaac {
        private final int[] results = new int[256];
        private final int[] memory = new int[256];
        private int a;
        private int b;
        private int c;
        private int count;

        Isaac(int[] seed) {
            System.arraycopy(seed, 0, results, 0, seed.length);
            int[] mixed = new int[8];
            Arrays.fill(mixed, 0x9e3779b9);
            for (int round = 0; round < 4; round++) {
                mix(mixed);
            }
            // Two passes: the first adds the results, the second the memory the first made.
            for (int pass = 0; pass < 2; pass++) {
                int[] source = pass == 0 ? results : memory;
                for (int index = 0; index < 256; index += 8) {
                    for (int word = 0; word < 8; word++) {
                        mixed[word] += source[index + word];
                    }
                    mix(mixed);
                    System.arraycopy(mixed, 0, memory, index, 8);
                }
            }
            generate();
            count = 256;
        }

        int next() {
            if (count == 0) {
                generate();
                count = 256;
            }
            return results[--count];
        }

        private static void mix(int[] s) {
            s[0] ^= s[1] << 11; s[3] += s[0]; s[1] += s[2];
            s[1] ^= s[2] >>> 2; s[4] += s[1]; s[2] += s[3];
            s[2] ^= s[3] << 8; s[5] += s[2]; s[3] += s[4];
            s[3] ^= s[4] >>> 16; s[6] += s[3]; s[4] += s[5];
            s[4] ^= s[5] << 10; s[7] += s[4]; s[5] += s[6];
            s[5] ^= s[6] >>> 4; s[0] += s[5]; s[6] += s[7];
            s[6] ^= s[7] << 8; s[1] += s[6]; s[7] += s[0];
            s[7] ^= s[0] >>> 9; s[2] += s[7]; s[0] += s[1];
        }

        private void generate() {
            b += ++c;
            for (int index = 0; index < 256; index++) {
                int x = memory[index];
                switch (index & 3) {
                    case 0 -> a ^= a << 13;
                    case 1 -> a ^= a >>> 6;
                    case 2 -> a ^= a << 2;
                    default -> a ^= a >>> 16;
                }
                a += memory[(index + 128) & 255];
                int y = memory[(x >>> 2) & 255] + a + b;
                memory[index] = y;
                b = memory[(y >>> 10) & 255] + x;
                results[index] = b;
            }
        }
    }
}
