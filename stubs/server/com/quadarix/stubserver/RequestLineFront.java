// Part of the stand-in server: the listening socket in front of the JDK HttpServer. The SDK's
// HTTP client sends some characters raw in the query (the '|' between distance-matrix points),
// which the JDK server rejects with 400; this front percent-encodes them in each request line and
// passes everything else through unchanged.
package com.quadarix.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

final class RequestLineFront {

    private static final String UNSAFE = "|{}^`\\\"<> ";

    private final ServerSocket socket;
    private final int backendPort;
    private final ExecutorService executor;
    private volatile boolean running = true;

    RequestLineFront(int port, int backendPort, ExecutorService executor) throws IOException {
        this.socket = new ServerSocket();
        this.socket.setReuseAddress(true);
        this.socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.backendPort = backendPort;
        this.executor = executor;
        executor.execute(this::acceptLoop);
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket client = socket.accept();
                executor.execute(() -> serve(client));
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    /**
     * Requests flow client -> backend through this thread, request line by request line; the
     * replies flow back raw on a second thread, which closes both sockets when the backend ends.
     */
    private void serve(Socket client) {
        Socket backend = null;
        try {
            Socket b = new Socket(InetAddress.getLoopbackAddress(), backendPort);
            backend = b;
            executor.execute(() -> {
                try {
                    b.getInputStream().transferTo(client.getOutputStream());
                } catch (IOException ignored) {
                    // connection closed
                } finally {
                    closeQuietly(client);
                    closeQuietly(b);
                }
            });
            InputStream in = client.getInputStream();
            OutputStream out = b.getOutputStream();
            String requestLine;
            while ((requestLine = readLine(in)) != null) {
                if (requestLine.isEmpty()) {
                    continue;
                }
                write(out, encodeTarget(requestLine));
                long length = 0;
                boolean chunked = false;
                String header;
                while ((header = readLine(in)) != null && !header.isEmpty()) {
                    String lower = header.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-length:")) {
                        length = Long.parseLong(header.substring(15).trim());
                    } else if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) {
                        chunked = true;
                    }
                    write(out, header);
                }
                write(out, "");
                if (chunked) {
                    copyChunked(in, out);
                } else {
                    copy(in, out, length);
                }
                out.flush();
            }
            // The client has finished sending: the backend answers what is pending, then closes.
            b.shutdownOutput();
        } catch (IOException | RuntimeException e) {
            // a broken request or a peer that went away: drop the connection
            closeQuietly(client);
            if (backend != null) {
                closeQuietly(backend);
            }
        }
    }

    /** "GET /a?b=1|2 HTTP/1.1" with the unsafe characters of the target percent-encoded. */
    static String encodeTarget(String line) {
        int first = line.indexOf(' ');
        int last = line.lastIndexOf(' ');
        if (first < 0 || last <= first) {
            return line;
        }
        StringBuilder sb = new StringBuilder(line.substring(0, first + 1));
        for (char ch : line.substring(first + 1, last).toCharArray()) {
            if (UNSAFE.indexOf(ch) >= 0) {
                sb.append('%').append(String.format("%02X", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append(line.substring(last)).toString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                byte[] bytes = line.toByteArray();
                int n = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, n, StandardCharsets.ISO_8859_1);
            }
            line.write(b);
        }
        return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void copy(InputStream in, OutputStream out, long n) throws IOException {
        byte[] buffer = new byte[8192];
        while (n > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, n));
            if (read < 0) {
                throw new IOException("body ended early");
            }
            out.write(buffer, 0, read);
            n -= read;
        }
    }

    private static void copyChunked(InputStream in, OutputStream out) throws IOException {
        while (true) {
            String sizeLine = readLine(in);
            if (sizeLine == null) {
                throw new IOException("chunked body ended early");
            }
            write(out, sizeLine);
            int semicolon = sizeLine.indexOf(';');
            long size = Long.parseLong((semicolon < 0 ? sizeLine : sizeLine.substring(0, semicolon)).trim(), 16);
            if (size == 0) {
                String trailer;
                while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                    write(out, trailer);
                }
                write(out, "");
                return;
            }
            copy(in, out, size + 2);   // data and its CRLF
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
