/*
 * Part of the stub server: the http listener's front, which drops header lines with an invalid
 * name as the app's real server did, before the JDK's HttpServer (which refuses the request).
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Part of the stub server (see StubServer): listens on the http port and passes each connection
 * on to the HttpServer behind it, request by request, leaving out header lines whose name is not
 * an HTTP token. The app sends one ("; charset=: UTF-8", from an entity's content encoding set to
 * that header): a web server in front of the real one ignores such a line (as nginx does by
 * default), while com.sun.net.httpserver answers the whole request with 400. Everything else,
 * the bodies (by Content-Length or chunked) and the answers, passes unchanged.
 */
final class Relay {

    private static final String TOKEN_CHARS = "!#$%&'*+-.^_`|~";

    private Relay() {
    }

    /** Accepts connections on listen (a daemon thread) and relays each to target. */
    static void start(InetSocketAddress listen, final InetSocketAddress target, final ExecutorService executor)
            throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(listen, 64);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket client = server.accept();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                relay(client, target, executor);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "stub-server-relay");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void relay(final Socket client, InetSocketAddress target, ExecutorService executor) {
        final Socket server = new Socket();
        try {
            server.connect(target);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        copy(server.getInputStream(), client.getOutputStream(), -1);
                    } catch (IOException e) {
                        // the client went away; both sockets are closed below
                    } finally {
                        close(client);
                        close(server);
                    }
                }
            });
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = server.getOutputStream();
            String head;
            while ((head = readHead(in)) != null) {
                long length = 0;
                boolean chunked = false;
                String[] lines = head.split("\r\n");
                StringBuilder kept = new StringBuilder(lines[0]).append("\r\n");
                for (int i = 1; i < lines.length; i++) {
                    int colon = lines[i].indexOf(':');
                    String name = colon < 0 ? lines[i] : lines[i].substring(0, colon);
                    if (!isToken(name)) {
                        continue;
                    }
                    String value = lines[i].substring(colon + 1).trim();
                    if (name.equalsIgnoreCase("Content-Length")) {
                        length = Long.parseLong(value);
                    } else if (name.equalsIgnoreCase("Transfer-Encoding")
                            && value.toLowerCase(Locale.US).contains("chunked")) {
                        chunked = true;
                    }
                    kept.append(lines[i]).append("\r\n");
                }
                out.write(kept.append("\r\n").toString().getBytes("ISO-8859-1"));
                if (chunked) {
                    copyChunks(in, out);
                } else {
                    copy(in, out, length);
                }
                out.flush();
            }
            server.shutdownOutput();
        } catch (IOException e) {
            close(client);
            close(server);
        }
    }

    private static boolean isToken(String name) {
        if (name.isEmpty()) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            boolean alphanumeric = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9');
            if (!alphanumeric && TOKEN_CHARS.indexOf(ch) < 0) {
                return false;
            }
        }
        return true;
    }

    /** The request line and headers up to the empty line (without it); null at the end. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            matched = (b == '\r' && matched % 2 == 0) || (b == '\n' && matched % 2 == 1) ? matched + 1 : 0;
            if (matched == 4) {
                String text = head.toString("ISO-8859-1").replaceFirst("^(\r\n)+", "");
                return text.substring(0, text.length() - 4);
            }
        }
        return null;
    }

    private static String readLine(InputStream in, OutputStream out) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0) {
            out.write(b);
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    private static void copyChunks(InputStream in, OutputStream out) throws IOException {
        while (true) {
            String size = readLine(in, out).trim();
            int semicolon = size.indexOf(';');
            long length = Long.parseLong(semicolon < 0 ? size : size.substring(0, semicolon), 16);
            if (length == 0) {
                while (!readLine(in, out).isEmpty()) {
                    // trailers up to the empty line
                }
                return;
            }
            copy(in, out, length + 2);
        }
    }

    /** Copies length bytes, or everything up to the end when length is negative. */
    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[8192];
        long left = length;
        while (length < 0 || left > 0) {
            int n = in.read(buffer, 0, length < 0 ? buffer.length : (int) Math.min(buffer.length, left));
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            out.flush();
            left -= n;
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
