import com.valterex.mobile.core.LoginAttempt;
import com.valterex.mobile.core.ServerProbe;

/**
 * The core library in use: reads the server's challenge difficulty, then logs in and prints the
 * server's answer.
 *
 * Usage: java -cp "target/classes:target/lib/*" example/LoginExample.java HOST PORT USERNAME PASSWORD
 */
public final class LoginExample {
    public static void main(String[] args) throws Exception {
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        try (ServerProbe probe = new ServerProbe()) {
            System.out.println("Challenge difficulty: " + probe.check(host, port));
        }
        try (LoginAttempt login = new LoginAttempt()) {
            int response = login.authenticate(host, port, args[2], args[3].toCharArray(), 0, "login-example",
                    progress -> System.out.println("Progress: " + progress));
            System.out.println(LoginAttempt.message(response));
        }
    }
}
