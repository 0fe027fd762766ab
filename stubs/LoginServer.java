import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Stand-in for the game server's login exchange, for trying the mobile core library on this
 * machine: it is not the game server. It listens on 127.0.0.1 and serves one connection after
 * another: the handshake, the proof-of-work challenge and the header of the login block. The
 * server's private key is not available, so it cannot read the credentials inside the block or
 * start a game session: a well-formed block is answered with 2 (accepted) and the connection is
 * closed.
 *
 * Usage: java stubs/LoginServer.java PORT DIFFICULTY
 */
public final class LoginServer {
    private static final int VERSION = 1;
    private static final int CLIENT_VERSION = 370;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int difficulty = Integer.parseInt(args[1]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Login stand-in on 127.0.0.1:" + port + ", difficulty " + difficulty);
            while (true) {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(5000);
                    serve(socket, difficulty);
                } catch (EOFException closed) {
                    // The client ended the exchange early, as ServerProbe does after the challenge.
                } catch (IOException e) {
                    System.out.println("Connection ended: " + e.getMessage());
                }
            }
        }
    }

    private static void serve(Socket socket, int difficulty) throws Exception {
        DataInputStream input = new DataInputStream(socket.getInputStream());
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        if (input.readUnsignedByte() != 14) return;
        input.readUnsignedByte();
        output.writeLong(0);
        output.writeByte(0);
        output.writeLong(RANDOM.nextLong());
        output.flush();

        if (input.readUnsignedByte() != 19) return;
        StringBuilder seed = new StringBuilder();
        for (int i = 0; i < 16; i++) seed.append((char) ('A' + RANDOM.nextInt(26)));
        output.writeByte(60);
        output.writeShort(4 + seed.length() + 1);
        output.writeShort(VERSION);
        output.writeShort(difficulty);
        output.writeBytes(seed.toString());
        output.writeByte(0);
        output.flush();

        if (input.readUnsignedByte() != 20) return;
        long nonce = input.readLong();
        if (zeroBits(Integer.toHexString(VERSION) + Integer.toHexString(difficulty) + seed + Long.toHexString(nonce)) < difficulty) {
            output.writeByte(1);
            output.flush();
            return;
        }
        output.writeByte(0);
        output.writeLong(0);
        output.flush();

        int type = input.readUnsignedByte();
        int length = input.readUnsignedByte();
        byte[] block = new byte[length];
        socket.setSoTimeout(1000);
        try {
            input.readFully(block);
        } catch (SocketTimeoutException shorter) {
            // The length named more bytes than the client sent.
            block = null;
        }
        // The block after the length: 0xFF, the version, one byte, nine ints, the RSA length and
        // the RSA bytes.
        boolean header = type == 16 && block != null && length > 41 && (block[0] & 255) == 0xFF
                && (block[40] & 255) == length - 41 && input.available() == 0;
        int version = header ? (block[1] & 255) << 8 | (block[2] & 255) : -1;
        output.writeByte(!header ? 22 : version != CLIENT_VERSION ? 6 : 2);
        if (header && version == CLIENT_VERSION) output.writeShort(0);
        output.flush();
    }

    private static int zeroBits(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        int zeros = 0;
        for (byte value : hash) {
            int current = Integer.numberOfLeadingZeros(value & 255) - 24;
            zeros += current;
            if (current != 8) break;
        }
        return zeros;
    }
}
