/*
 * Stand-in for an SNBC network receipt printer: listens on a localhost TCP port (9100 like the
 * printer, or any free one) and puts every byte it receives (ESC/POS commands and GB18030 text)
 * on its paper roll: the file named by the system property printer.file (default
 * printer-output.txt) and printed() in memory. Point the app's printer setting at it as
 * "SNBC@127.0.0.1:PORT". start(host, port) listens on another address of this machine instead, such
 * as its network address, where a printer on the phone's subnet would be.
 * Run by itself: java -cp CLASSES standin.NetworkPrinter [port]
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class NetworkPrinter {

    private static final PaperRoll paper = new PaperRoll("GB18030");

    private final ServerSocket server;

    private NetworkPrinter(InetAddress address, int port) throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(address, port));
        Thread t = new Thread(this::accept, "printer-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** Starts a printer on port (0 = any free port); port() tells which. */
    public static NetworkPrinter start(int port) throws IOException {
        return new NetworkPrinter(InetAddress.getLoopbackAddress(), port);
    }

    /** Starts a printer on this machine's address host (0 = any free port). */
    public static NetworkPrinter start(String host, int port) throws IOException {
        return new NetworkPrinter(InetAddress.getByName(host), port);
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** What all stand-in network printers printed so far. */
    public static String printed() {
        return paper.text();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> receive(s), "printer-stand-in-job");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void receive(Socket s) {
        byte[] buf = new byte[4096];
        try (Socket c = s; InputStream in = c.getInputStream()) {
            int n;
            while ((n = in.read(buf)) > 0) {
                paper.print(buf, 0, n);
            }
        } catch (IOException e) {
            // the app closed or dropped the connection
        }
    }

    public static void main(String[] args) throws Exception {
        NetworkPrinter p = start(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
        System.out.println("printer stand-in on 127.0.0.1:" + p.port() + ", printing to "
                + System.getProperty(PaperRoll.PROPERTY, "printer-output.txt"));
        Thread.currentThread().join();
    }
}
