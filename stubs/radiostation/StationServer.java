/*
 * Stand-in for an internet radio station (a SHOUTcast/Icecast server): a small HTTP server that
 * streams silent MP3-like frames at 128 kbps, with ICY metadata when the client asks for it
 * ("Icy-MetaData: 1"). Every path is a station. A burst of data goes out on connect, then data
 * follows at about the nominal rate, and the stream title changes every few seconds.
 * Usage: new StationServer(port).start(), stop(), closeStreams(); or run main with the port.
 */
package radiostation;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class StationServer {

    /** The titles the stations send, in turn, as "StreamTitle='...';". */
    public static final String[] TITLES = {
            "Mika Sorano - Morning Train",
            "Kaito &amp; Rin - Paper Lanterns",
            "The Blue Hours - Neon Rain",
            "Aoi Tanabe - Summer Letter",
    };

    /** How long each title lasts, in ms. */
    public static final int TITLE_INTERVAL = 3000;

    private static final int BITRATE = 128; // kbps
    private static final int BYTES_PER_SECOND = BITRATE * 1000 / 8;
    private static final int METAINT = 8192;
    private static final int BURST = 65536;
    // one MPEG-1 layer III frame, 128 kbps, 44.1 kHz: header, then empty side info and data
    private static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x64;
    }

    private final int port;
    private ServerSocket server;
    private final Set<Socket> clients = new HashSet<>();
    private int connections;

    public StationServer(int port) {
        this.port = port;
    }

    /** Binds the port (0 picks a free one) and accepts clients on a background thread. */
    public synchronized void start() throws IOException {
        final ServerSocket serverSocket = new ServerSocket(port);
        server = serverSocket;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = serverSocket.accept();
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }, "station client");
                        thread.setDaemon(true);
                        thread.start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "station " + serverSocket.getLocalPort());
        accept.setDaemon(true);
        accept.start();
    }

    /** Closes the port and every open stream. start() may be called again. */
    public synchronized void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
        }
        server = null;
        closeStreams();
    }

    /** Closes the open streams, as a server does that drops its listeners; new clients are served. */
    public void closeStreams() {
        synchronized (clients) {
            for (Socket client : clients) {
                try {
                    client.close();
                } catch (IOException e) {
                }
            }
            clients.clear();
        }
    }

    /** The bound port, or the port given when not started. */
    public synchronized int getPort() {
        return server != null ? server.getLocalPort() : port;
    }

    /** How many streams have been requested so far. */
    public synchronized int getConnections() {
        return connections;
    }

    private void serve(Socket client) {
        synchronized (clients) {
            clients.add(client);
        }
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String request = readLine(in);
            if (request == null) {
                return;
            }
            boolean icy = false;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().replace(" ", "").equals("icy-metadata:1")) {
                    icy = true;
                }
            }
            String[] parts = request.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            synchronized (this) {
                connections++;
            }

            OutputStream out = client.getOutputStream();
            String headers = "HTTP/1.0 200 OK\r\n"
                    + "Content-Type: audio/mpeg\r\n"
                    + "icy-name: Station " + path + "\r\n"
                    + "icy-br: " + BITRATE + "\r\n"
                    + (icy ? "icy-metaint: " + METAINT + "\r\n" : "")
                    + "Cache-Control: no-cache\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(headers.getBytes(StandardCharsets.ISO_8859_1));

            FrameWriter writer = new FrameWriter(out, icy, Math.floorMod(path.hashCode(), TITLES.length));
            writer.send(BURST);
            out.flush();
            while (true) {
                Thread.sleep(100);
                writer.send(BYTES_PER_SECOND / 10);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or the stream was closed
        } finally {
            synchronized (clients) {
                clients.remove(client);
            }
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** Writes frame bytes, with a metadata block after every METAINT bytes when asked. */
    private static class FrameWriter {
        final OutputStream out;
        final boolean icy;
        final int firstTitle;
        final long startTime = System.currentTimeMillis();
        int framePos;
        int untilMeta = METAINT;
        String sentTitle;

        FrameWriter(OutputStream out, boolean icy, int firstTitle) {
            this.out = out;
            this.icy = icy;
            this.firstTitle = firstTitle;
        }

        void send(int count) throws IOException {
            while (count > 0) {
                int n = Math.min(count, FRAME.length - framePos);
                if (icy) {
                    n = Math.min(n, untilMeta);
                }
                out.write(FRAME, framePos, n);
                framePos = (framePos + n) % FRAME.length;
                count -= n;
                untilMeta -= n;
                if (icy && untilMeta == 0) {
                    writeMeta();
                    untilMeta = METAINT;
                }
            }
        }

        // the title block when the title has changed, else an empty block (a zero length byte)
        void writeMeta() throws IOException {
            long turn = (System.currentTimeMillis() - startTime) / TITLE_INTERVAL;
            String title = TITLES[(int) ((firstTitle + turn) % TITLES.length)];
            if (title.equals(sentTitle)) {
                out.write(0);
                return;
            }
            sentTitle = title;
            byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
            int blocks = (text.length + 15) / 16;
            byte[] block = new byte[1 + blocks * 16];
            block[0] = (byte) blocks;
            System.arraycopy(text, 0, block, 1, text.length);
            out.write(block);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        StationServer station = new StationServer(port);
        station.start();
        System.out.println("Station stand-in streaming on port " + station.getPort());
        Thread.currentThread().join();
    }
}
