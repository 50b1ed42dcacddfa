/*
 * Stand-in for the JUnit view of the Eclipse IDE, which can't run here: it listens on a loopback
 * port for the runs that TEE's junit.eclipse format reports, prints every line it receives, and
 * sends each line typed on its standard input (">STOP   " stops the run) back over the socket.
 *
 * Usage: java -cp target/classes junitview.JUnitView [port]   (0 or none: any free port)
 */
package junitview;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class JUnitView {

    /** The writer of the run that is connected now. */
    private static PrintWriter current;

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 0, 1,
                InetAddress.getLoopbackAddress());
        System.out.println("Listening on " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
        Thread input = new Thread("stdin") {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                    for (String line; (line = in.readLine()) != null; )
                        synchronized (JUnitView.class) {
                            if (current != null)
                                current.println(line);
                        }
                } catch (IOException e) {
                    // standard input closed
                }
            }
        };
        input.setDaemon(true);
        input.start();
        while (true) {
            Socket socket = server.accept();
            System.out.println("Connected");
            synchronized (JUnitView.class) {
                current = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            for (String line; (line = in.readLine()) != null; )
                System.out.println(line);
            socket.close();
            System.out.println("Disconnected");
        }
    }
}
