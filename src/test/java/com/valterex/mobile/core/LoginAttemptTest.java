/*
 * Tests for LoginAttempt.authenticate against a scripted loopback server: a rejection code with
 * its message, a silent server with the attempt closed from another thread, and an accepted login.
 * In the accepted case, a command queued from a second thread is refused until a session exists
 * and then goes out as the session's first frame.
 */
package com.valterex.mobile.core;

import static com.valterex.mobile.core.GameSessionTest.join;
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

class LoginAttemptTest {
    /**
     * Answers the handshake and a difficulty 0 challenge, reads the login block, answers code, and
     * after 2 returns the first frame the session sends; with code -1 it stays silent.
     */
    static Thread server(ServerSocket listener, int code, AtomicReference<String> frame) {
        Thread server = new Thread(() -> {
            try (Socket socket = listener.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                if (code < 0) {
                    in.readAllBytes();
                    return;
                }
                // Sends the handshake and a difficulty 0 challenge with seed "ab", then 0 and
                // eight bytes for the proof, then the login code and two more bytes.
                socket.getOutputStream().write(join(new byte[17], 60, 0, 7, 0, 1, 0, 0, 97, 98, 0, 0, new byte[8], code, 0, 0));
                // The handshake, 19, 20 with the nonce, then the login block's type and length.
                in.skipNBytes(13);
                // The login block is skipped whole using its one-byte length.
                in.skipNBytes(in.readUnsignedByte());
                if (code == 2) {
                    in.skipNBytes(1);
                    // Skips the encrypted opcode and keeps only the length-prefixed payload.
                    frame.set(new String(in.readNBytes(in.readUnsignedByte())));
                }
            } catch (IOException ignored) {
            }
        });
        server.start();
        return server;
    }

    @Test
    void loginAnswersAndCancels() throws Exception {
        try (ServerSocket listener = new ServerSocket(0); LoginAttempt login = new LoginAttempt()) {
            server(listener, 3, null);
            int code = login.authenticate("localhost", listener.getLocalPort(), "player", "secret".toCharArray(), 1, "test");
            assertEquals(List.of(3, "Invalid username or password."), List.of(code, LoginAttempt.message(code)));
        }
        try (ServerSocket listener = new ServerSocket(0); LoginAttempt login = new LoginAttempt()) {
            // The silent server never answers, so the only way out of authenticate is the close
            // after 200 ms, which must surface as an IOException.
            server(listener, -1, null);
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                    login.close();
                } catch (Exception ignored) {
                }
            }).start();
            assertThrows(IOException.class, () -> login.authenticate("localhost", listener.getLocalPort(), "player", "secret".toCharArray(), 1, "test"));
        }
    }

    @Test
    void acceptedLoginReceivesTheSessionThatCommandsSendThrough() throws Exception {
        AtomicReference<String> frame = new AtomicReference<>();
        try (ServerSocket listener = new ServerSocket(0); LoginAttempt login = new LoginAttempt()) {
            Thread server = server(listener, 2, frame);
            Thread sender = new Thread(() -> {
                // Retries for up to five seconds, because command returns false until authenticate
                // has set up a session.
                for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end; Thread.onSpinWait())
                    if (login.command(new GameCommand("home"))) return;
            });
            // With no session yet, the command is refused.
            assertFalse(login.command(new GameCommand("home")));
            sender.start();
            assertEquals(2, login.authenticate("localhost", listener.getLocalPort(), "player", "secret".toCharArray(), 1, "test", progress -> {}));
            server.join();
            assertEquals("home\n", frame.get());
            // The server has finished and closed its socket, and command returns false again.
            assertFalse(login.command(new GameCommand("home")));
        }
    }
}
