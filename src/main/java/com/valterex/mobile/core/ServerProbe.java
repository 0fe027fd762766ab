package com.valterex.mobile.core;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One-shot: the socket is closed when check returns, so the probe cannot be reused.
 */
public final class ServerProbe implements Closeable {
    private final Socket socket = new Socket();

    /**
     * Performs the server handshake and reads the login proof-of-work
     * challenge without sending any account credentials.
     *
     * @return the server-requested challenge difficulty in leading zero bits
     */
    public int check(String host, int port) throws IOException {
        try (socket) {
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(5000);
            DataInputStream input = new DataInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();

            // A zero is sent where LoginAttempt sends the name bucket.
            output.write(new byte[] {14, 0});
            output.flush();
            input.readLong();
            int response = input.readUnsignedByte();
            if (response != 0) {
                throw new IOException("Handshake rejected (code " + response + ")");
            }
            input.readLong();

            output.write(19);
            output.flush();
            response = input.readUnsignedByte();
            if (response != 60) {
                throw new IOException("Unexpected challenge response (code " + response + ")");
            }
            int size = input.readUnsignedShort();
            if (size < 5 || size > 4096) {
                throw new IOException("Invalid challenge size");
            }
            byte[] challenge = new byte[size];
            input.readFully(challenge);
            int difficulty = ((challenge[2] & 255) << 8) | (challenge[3] & 255);
            // Accepts difficulties up to 256, while LoginAttempt.solve only handles 0..24.
            if (difficulty > 256 || challenge[size - 1] != 0) {
                throw new IOException("Invalid challenge format");
            }
            for (int index = 4; index < size - 1; index++) {
                if (challenge[index] == 0) {
                    throw new IOException("Invalid challenge seed");
                }
            }
            return difficulty;
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
