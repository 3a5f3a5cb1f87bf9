package com.jalrora.nurseryrhymes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the live stream's SHOUTcast v1 server, and for the web host of the remote tracks.
 * It serves on localhost:
 * - /stream: a live MP3 stream of silent frames, sent at the configured bitrate for as long as
 *   the client reads;
 * - /7.html: the v1 status page, "current,status,peak,max,unique,bitrate,song title", counted from
 *   the real /stream connections (unique by client address); as on a v1 server, only to browsers
 *   (a User-Agent with "Mozilla");
 * - /audio/name: the files of the directory it is given.
 */
public final class StreamServer {

    public static final int DEFAULT_PORT = 8765;

    // MPEG-1 Layer III, 44.1 kHz, mono: 1152 samples a frame
    private static final int SAMPLE_RATE = 44100;
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    // Frames sent between pauses, about a quarter of a second
    private static final int FRAMES_PER_WRITE = 10;

    private final int port;
    private final File audioDir;
    private volatile int maxListeners = 32;
    private volatile int bitrate = 128;
    private volatile String songTitle = "Twinkle Twinkle Little Star";

    private final Set<String> listenerAddresses = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;

    private HttpServer server;
    private ExecutorService executor;

    /**
     * audioDir holds the files served under /audio/; it may be null.
     */
    public StreamServer(int port, File audioDir) {
        this.port = port;
        this.audioDir = audioDir;
    }

    public void setMaxListeners(int maxListeners) {
        this.maxListeners = maxListeners;
    }

    /**
     * In kbit/s, one of the MPEG-1 Layer III rates (32 to 320); set it before start.
     */
    public void setBitrate(int bitrate) {
        if (bitrateIndex(bitrate) < 0) {
            throw new IllegalArgumentException("No MPEG-1 Layer III bitrate: " + bitrate);
        }
        this.bitrate = bitrate;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Each stream holds its thread while the client listens.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/stream", new StreamHandler());
        server.createContext("/7.html", new StatusHandler());
        server.createContext("/audio/", new FileHandler());
        server.start();
    }

    /**
     * Ends every open stream and frees the port.
     */
    public synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    /**
     * The port in use; differs from the one asked for when that was 0.
     */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    private static int bitrateIndex(int bitrate) {
        for (int i = 1; i < BITRATES.length; i++) {
            if (BITRATES[i] == bitrate) {
                return i;
            }
        }
        return -1;
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private final class StreamHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            synchronized (StreamServer.this) {
                if (currentListeners >= maxListeners) {
                    sendText(exchange, 503, "text/plain", "Server full\n");
                    return;
                }
                currentListeners++;
                peakListeners = Math.max(peakListeners, currentListeners);
                listenerAddresses.add(address);
            }
            try {
                int rate = bitrate;
                // A silent frame: header, then zeroed side info and data
                byte[] frame = new byte[144000 * rate / SAMPLE_RATE];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) (bitrateIndex(rate) << 4);
                frame[3] = (byte) 0xC4;
                long pauseMillis = 1152L * FRAMES_PER_WRITE * 1000 / SAMPLE_RATE;
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.getResponseHeaders().set("icy-br", String.valueOf(rate));
                // Answers with a plain HTTP 200 and, because the length is 0, a chunked body that
                // never carries icy-metaint metadata blocks even when a client asks for them; a
                // SHOUTcast v1 server answers ICY 200 OK and interleaves title metadata on
                // request.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                while (!Thread.currentThread().isInterrupted()) {
                    for (int i = 0; i < FRAMES_PER_WRITE; i++) {
                        out.write(frame);
                    }
                    out.flush();
                    Thread.sleep(pauseMillis);
                }
            } catch (IOException e) {
                // the listener went away
            } catch (InterruptedException e) {
                // the server stops
            } finally {
                synchronized (StreamServer.this) {
                    currentListeners--;
                }
                exchange.close();
            }
        }
    }

    private final class StatusHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            if (agent == null || !agent.contains("Mozilla")) {
                sendText(exchange, 403, "text/plain", "Forbidden\n");
                return;
            }
            String line;
            synchronized (StreamServer.this) {
                // The source is this server, so the stream is always up (status 1).
                line = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                        + listenerAddresses.size() + "," + bitrate + "," + songTitle;
            }
            sendText(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
        }
    }

    private final class FileHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String name = exchange.getRequestURI().getPath().substring("/audio/".length());
            File file = audioDir != null ? new File(audioDir, name) : null;
            // Only files inside audioDir
            if (file == null || !file.isFile()
                    || !file.getCanonicalPath().startsWith(audioDir.getCanonicalPath() + File.separator)) {
                sendText(exchange, 404, "text/plain", "Not found\n");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(name));
            exchange.sendResponseHeaders(200, file.length());
            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = exchange.getResponseBody();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                exchange.close();
            }
        }

        private String contentType(String name) {
            String lower = name.toLowerCase();
            if (lower.endsWith(".mp3")) {
                return "audio/mpeg";
            } else if (lower.endsWith(".ogg")) {
                return "audio/ogg";
            } else if (lower.endsWith(".wav")) {
                return "audio/wav";
            } else if (lower.endsWith(".m4a") || lower.endsWith(".mp4")) {
                return "audio/mp4";
            }
            return "application/octet-stream";
        }
    }
}
