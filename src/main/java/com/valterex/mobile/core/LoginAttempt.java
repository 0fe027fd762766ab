package com.valterex.mobile.core;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * One login connection. The socket is closed when authenticate returns, so each instance serves a
 * single attempt. close() may be called from another thread to cancel it.
 */
public final class LoginAttempt implements Closeable {
    public static final int CLIENT_VERSION = 370;
    static final BigInteger MODULUS = new BigInteger("140094480570380210820084765844765016501996361103670462829853379884076988863434410368748672119607690267174019520793578255411818066244932110728223834407547588965848216224456392591450825824905716919441879703178547088078721468673888743489389967286272798835233323712551989668189302559211634907437821729180556419139");
    static final BigInteger EXPONENT = BigInteger.valueOf(65537L);

    private final Socket socket = new Socket();
    /**
     * Volatile because close(), command() and walk() may run on threads other than the one inside
     * authenticate.
     */
    private volatile boolean cancelled;
    private volatile GameSession activeSession;
    private Consumer<GameState.Snapshot> stateChanged = snapshot -> {};

    public void onState(Consumer<GameState.Snapshot> listener) {
        stateChanged = listener;
    }

    /**
     * Returns false whenever no session is being received: before acceptance, with a null
     * loginProgress, or after authenticate has returned.
     */
    public boolean command(GameCommand command) {
        GameSession session = activeSession;
        return session != null && session.command(command);
    }

    public boolean walk(WalkRoute route) {
        GameSession session = activeSession;
        return session != null && session.walk(route);
    }

    /**
     * Passes a null loginProgress, so an accepted login returns 2 at once instead of receiving the
     * session.
     */
    public int authenticate(String host, int port, String username, char[] password, int uid, String installationId)
            throws IOException {
        return authenticate(host, port, username, password, uid, installationId, null);
    }

    public int authenticate(String host, int port, String username, char[] password, int uid, String installationId,
                            Consumer<String> loginProgress) throws IOException {
        return authenticate(host, port, username, password, uid, installationId, loginProgress, place -> {});
    }

    public int authenticate(String host, int port, String username, char[] password, int uid, String installationId,
                            Consumer<String> loginProgress,
                            Consumer<int[]> regionChanged) throws IOException {
        return authenticate(host, port, username, password, uid, installationId, loginProgress, regionChanged, player -> {});
    }

    public int authenticate(String host, int port, String username, char[] password, int uid, String installationId,
                            Consumer<String> loginProgress,
                            Consumer<int[]> regionChanged,
                            Consumer<LocalPlayerPosition.Position> playerChanged) throws IOException {
        return authenticate(host, port, username, password, uid, installationId, loginProgress, regionChanged, playerChanged, player -> {});
    }

    /**
     * Returns the server's response code, where 2 means accepted. The password array is zeroed on
     * every exit, including exceptions.
     */
    public int authenticate(String host, int port, String username, char[] password, int uid, String installationId,
                            Consumer<String> loginProgress,
                            Consumer<int[]> regionChanged,
                            Consumer<LocalPlayerPosition.Position> playerChanged,
                            Consumer<PlayerAppearance> appearanceChanged) throws IOException {
        try (socket) {
            // Both the connect and each later read time out after 5 seconds.
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(5000);
            DataInputStream input = new DataInputStream(socket.getInputStream());
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());

            output.writeByte(14);
            output.writeByte(nameBucket(username));
            output.flush();

            input.readLong();
            int response = input.readUnsignedByte();
            if (response != 0) {
                // A non-zero handshake code is returned as-is, before any challenge or credentials
                // are exchanged.
                return response;
            }
            // Supplies the last two words of the session key built below.
            long serverSession = input.readLong();

            output.writeByte(19);
            output.flush();
            if (input.readUnsignedByte() != 60) {
                throw new IOException("Unexpected challenge response");
            }
            int size = input.readUnsignedShort();
            // At least 4 header bytes plus the terminator. The upper bound caps the allocation.
            if (size < 5 || size > 4096) {
                throw new IOException("Invalid challenge size");
            }
            byte[] challenge = new byte[size];
            input.readFully(challenge);
            // Both header fields are big-endian 16-bit values.
            int version = ((challenge[0] & 255) << 8) | (challenge[1] & 255);
            int difficulty = ((challenge[2] & 255) << 8) | (challenge[3] & 255);
            // The seed is bytes 4 to size-2; it must contain no zero byte and end with a zero
            // byte. For example, size 9 gives a 4-byte seed.
            if (challenge[size - 1] != 0) {
                throw new IOException("Invalid challenge terminator");
            }
            for (int index = 4; index < size - 1; index++) {
                if (challenge[index] == 0) {
                    throw new IOException("Invalid challenge seed");
                }
            }
            long solution = solve(version, difficulty, new String(challenge, 4, size - 5, StandardCharsets.UTF_8));
            output.writeByte(20);
            output.writeLong(solution);
            output.flush();
            if (input.readUnsignedByte() != 0) {
                throw new IOException("Challenge rejected");
            }

            input.readLong();
            SecureRandom random = new SecureRandom();
            // Two random words in [0, 99,999,999), then the high and low halves of serverSession.
            int[] sessionKey = {
                random.nextInt(99_999_999),
                random.nextInt(99_999_999),
                (int) (serverSession >>> 32),
                (int) serverSession
            };
            byte[] packet = packet(username, password, uid, installationId, sessionKey, MODULUS, EXPONENT);
            GameSession session = new GameSession(socket, sessionKey);
            session.onState(stateChanged);
            try {
                // Last cancellation point before credentials leave the device.
                if (cancelled) {
                    throw new InterruptedIOException("Cancelled");
                }
                output.write(packet);
                output.flush();
            } finally {
                // The packet and the local key array are zeroed whether or not the write succeeds.
                Arrays.fill(packet, (byte) 0);
                Arrays.fill(sessionKey, 0);
            }
            response = input.readUnsignedByte();
            if (response == 2) {
                // On acceptance, two further bytes are read and discarded.
                input.readUnsignedByte();
                input.readUnsignedByte();
                // Wiped here because receive() may run for the whole session.
                Arrays.fill(password, '\0');
                if (loginProgress != null) {
                    // Published only while receive() runs; the finally block clears it again.
                    activeSession = session;
                    session.receive(loginProgress, regionChanged, playerChanged, appearanceChanged);
                }
            }
            return response;
        } finally {
            activeSession = null;
            Arrays.fill(password, '\0');
        }
    }

    /**
     * Searches nonces from 0 upward until the SHA-256 hash of prefix + hex(nonce) starts with at
     * least `difficulty` zero bits. Difficulty 0 returns nonce 0.
     */
    long solve(int version, int difficulty, String seed) throws IOException {
        // Capping at 24 bits bounds the expected work to about 2^24 hashes.
        if (difficulty < 0 || difficulty > 24) {
            throw new IOException("Unsupported challenge difficulty");
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
        // No separators and lowercase hex: version 1 and difficulty 20 give "1" + "14" + seed.
        String prefix = Integer.toHexString(version) + Integer.toHexString(difficulty) + seed;
        for (long nonce = 0, deadline = System.nanoTime() + 5_000_000_000L; ; nonce++) {
            // The cancel flag and the clock are checked only every 256 nonces. The search gives up
            // after 5 seconds.
            if ((nonce & 255) == 0) {
                if (cancelled || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Cancelled");
                }
                if (System.nanoTime() >= deadline) {
                    throw new SocketTimeoutException("Challenge timed out");
                }
            }
            byte[] hash = digest.digest((prefix + Long.toHexString(nonce)).getBytes(StandardCharsets.UTF_8));
            int zeros = 0;
            for (byte value : hash) {
                // Bytes 0..255 have 24..32 leading zeros as an int, so this yields 0..8 zero bits
                // per byte. Counting stops at the first byte that is not all zero.
                int current = Integer.numberOfLeadingZeros(value & 255) - 24;
                zeros += current;
                if (current != 8) {
                    break;
                }
            }
            if (zeros >= difficulty) {
                return nonce;
            }
        }
    }

    /**
     * Reads up to the first 12 characters as base-37 digits: letters 1..26 ignoring case, digits
     * 27..36, anything else 0. 37^12 - 1 fits in a long, so this never overflows.
     */
    static int nameBucket(String name) {
        long hash = 0;
        for (int index = 0; index < Math.min(12, name.length()); index++) {
            char value = name.charAt(index);
            hash *= 37;
            if (value >= 'A' && value <= 'Z') {
                hash += 1 + value - 'A';
            } else if (value >= 'a' && value <= 'z') {
                hash += 1 + value - 'a';
            } else if (value >= '0' && value <= '9') {
                hash += 27 + value - '0';
            }
        }
        // Strips trailing zero digits, so trailing unsupported characters do not change the
        // result. The hash != 0 guard stops the loop for names with no supported characters.
        while (hash != 0 && hash % 37 == 0) {
            hash /= 37;
        }
        // Bits 16 to 20, always 0..31. Short names such as "a" (hash 1) land in bucket 0.
        return (int) ((hash >>> 16) & 31);
    }

    static byte[] packet(String username, char[] password, int uid, String installationId,
                         int[] sessionKey, BigInteger modulus, BigInteger exponent) throws IOException {
        // These limits keep the plaintext block at most 89 bytes, inside the 256-byte buffer.
        if (username.length() < 3 || username.length() > 12 || password.length == 0
                || password.length > 15 || installationId.length() > 36 || sessionKey.length != 4) {
            throw new IOException("Invalid login input");
        }
        ByteBuffer secret = ByteBuffer.allocate(256);
        try {
            // Layout: 10, four key words, uid, then username, password and installationId each
            // ending in 10, with two extra 10 bytes before installationId.
            secret.put((byte) 10);
            for (int value : sessionKey) {
                secret.putInt(value);
            }
            secret.putInt(uid);
            putString(secret, username.toCharArray());
            putString(secret, password);
            secret.put((byte) 10);
            secret.put((byte) 10);
            putString(secret, installationId.toCharArray());
            byte[] encoded = Arrays.copyOf(secret.array(), secret.position());
            byte[] encrypted;
            try {
                BigInteger value = new BigInteger(1, encoded);
                // Textbook RSA needs the plaintext value below the modulus.
                if (value.compareTo(modulus) >= 0) {
                    throw new IOException("Login block too large");
                }
                // toByteArray may add a leading zero sign byte, so the ciphertext length can vary
                // by one.
                encrypted = value.modPow(exponent, modulus).toByteArray();
            } finally {
                Arrays.fill(encoded, (byte) 0);
            }
            // 43 header bytes followed by the ciphertext.
            ByteBuffer packet = ByteBuffer.allocate(2 + 1 + 2 + 1 + 36 + 1 + encrypted.length);
            packet.put((byte) 16)
                    .put((byte) (41 + encrypted.length))
                    .put((byte) 0xFF)
                    .putShort((short) CLIENT_VERSION)
                    .put((byte) 0);
            for (int index = 0; index < 9; index++) {
                packet.putInt(0);
            }
            packet.put((byte) (encrypted.length & 255)).put(encrypted);
            return packet.array();
        } finally {
            // The plaintext buffer is zeroed on success and on failure.
            Arrays.fill(secret.array(), (byte) 0);
        }
    }

    /**
     * Writes one byte per character and a newline terminator. Rejecting codes below 32 also
     * rejects 10, so the terminator stays unambiguous.
     */
    private static void putString(ByteBuffer output, char[] value) throws IOException {
        for (char character : value) {
            if (character < 32 || character > 255) {
                throw new IOException("Unsupported login character");
            }
            output.put((byte) character);
        }
        output.put((byte) 10);
    }

    public static String message(int response) {
        switch (response) {
            case 1:
            case 21:
            case 23:
                return "Server requested a wait. Please retry later.";
            case 2:
                return "Login accepted. Disconnected; gameplay is not ready yet.";
            case 3:
                return "Invalid username or password.";
            case 4:
                return "This account is disabled.";
            case 5:
                return "This account is already logged in.";
            case 6:
                return "The server requires a newer client.";
            case 7:
                return "World 1 is full.";
            case 9:
            case 13:
                return "Too many login attempts. Please wait before retrying.";
            case 14:
                return "The server is being updated.";
            case 27:
            case 28:
                return "CAPTCHA required. Mobile CAPTCHA support is not ready yet.";
            case 29:
                return "This world requires an approved test account.";
            default:
                // Unlisted codes keep their number in the text.
                return "Login was not accepted (code " + response + ").";
        }
    }

    @Override
    public void close() throws IOException {
        // Set before closing so solve() and the pre-send check see it. Closing the socket also
        // unblocks any pending read.
        cancelled = true;
        socket.close();
    }
}
