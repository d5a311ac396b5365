// Stand-in for a network receipt printer (raw TCP on port 9100, the port the app gives a network
// printer): a listener on 127.0.0.1 that takes each connection's bytes as one print job and hands it
// on as text, its ESC/POS command bytes shown in hex. Add it on the settings page by its address.
package printer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.function.Consumer;

public final class NetworkPrinterStandIn implements AutoCloseable {
    private final ServerSocket server;

    /** Listens on 127.0.0.1:9100; each job's text goes to [jobs]. */
    public NetworkPrinterStandIn(Consumer<String> jobs) throws IOException {
        server = new ServerSocket(9100, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept(); InputStream input = socket.getInputStream()) {
                    byte[] bytes = input.readAllBytes();
                    if (bytes.length > 0) {
                        jobs.accept(render(bytes));
                    }
                } catch (IOException closed) {
                    // the next connection, or the listener closed
                }
            }
        }, "network-printer-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Text as GBK, each ESC/GS/FS command (its byte, its letter, one argument byte) and other control bytes in hex. */
    static String render(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        int text = 0;
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if (b >= 0x20 || b == '\n') {
                continue;
            }
            out.append(new String(bytes, text, i - text, Charset.forName("GBK")));
            int end = b == 0x1B || b == 0x1D || b == 0x1C ? Math.min(bytes.length, i + 3) : i + 1;
            if (end == i + 3 && (bytes[i + 1] == '@' || bytes[i + 1] == 'i' || bytes[i + 1] == 'm')) {
                end = i + 2;
            }
            out.append('[');
            for (int j = i; j < end; j++) {
                out.append(String.format(j == i ? "%02X" : " %02X", bytes[j] & 0xFF));
            }
            out.append(']');
            i = end - 1;
            text = end;
        }
        out.append(new String(bytes, text, bytes.length - text, Charset.forName("GBK")));
        return out.toString();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
