/*
 * Stand-in for the BASS audio library (com.un4seen.bass.BASS), which is not served here. It has
 * only the members the app calls, under BASS's public names and constants. Internet streams really
 * connect over HTTP and are read on their own thread: buffer and connection positions come from
 * the bytes read, ICY metadata is kept for BASS_TAG_META, META and END syncs are called. Channel,
 * attribute, config and FX calls keep their values. Nothing is decoded and no sound is made.
 */
package com.un4seen.bass;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLSocketFactory;

public class BASS {

    public static final int BASS_OK = 0;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_INIT = 8;
    public static final int BASS_ERROR_ILLPARAM = 20;
    public static final int BASS_ERROR_NOPLAY = 24;
    public static final int BASS_ERROR_NOTAVAIL = 37;
    public static final int BASS_ERROR_TIMEOUT = 40;
    public static final int BASS_ERROR_FILEFORM = 41;

    public static final int BASS_CONFIG_BUFFER = 0;
    public static final int BASS_CONFIG_GVOL_STREAM = 5;
    public static final int BASS_CONFIG_NET_TIMEOUT = 11;
    public static final int BASS_CONFIG_NET_BUFFER = 12;
    public static final int BASS_CONFIG_NET_PREBUF = 15;
    public static final int BASS_CONFIG_NET_AGENT = 16;
    public static final int BASS_CONFIG_NET_PROXY = 17;
    public static final int BASS_CONFIG_NET_PLAYLIST = 21;
    public static final int BASS_CONFIG_UPDATETHREADS = 24;
    public static final int BASS_CONFIG_DEV_BUFFER = 27;
    public static final int BASS_CONFIG_DEV_PERIOD = 53;
    public static final int BASS_CONFIG_FLOAT = 54;
    public static final int BASS_CONFIG_ANDROID_AAUDIO = 67;

    public static final int BASS_SAMPLE_FLOAT = 256;
    public static final int BASS_STREAM_AUTOFREE = 0x40000;
    public static final int BASS_STREAM_BLOCK = 0x100000;
    public static final int BASS_STREAM_STATUS = 0x800000;

    public static final int BASS_FILEPOS_END = 2;
    public static final int BASS_FILEPOS_CONNECTED = 4;
    public static final int BASS_FILEPOS_BUFFER = 5;

    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_META = 4;
    public static final int BASS_SYNC_OGG_CHANGE = 12;

    public static final int BASS_TAG_OGG = 2;
    public static final int BASS_TAG_META = 5;

    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_PAUSED = 3;

    public static final int BASS_ATTRIB_VOL = 2;
    public static final int BASS_ATTRIB_PAN = 3;

    public static final int BASS_DATA_FFT4096 = 0x80000004;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_CHANNELINFO {
    }

    private static class Sync {
        int handle;
        int type;
        SYNCPROC proc;
        Object user;
    }

    private static class Stream {
        int handle;
        int flags;
        Socket socket;
        long bufferSize;
        long bytesRead;
        boolean connected = true;
        boolean closed;
        boolean playing;
        boolean paused;
        String meta;
        byte[] last = new byte[2048];
        Map<Integer, Float> attribs = new HashMap<>();
        List<Sync> syncs = new ArrayList<>();
        TimerTask slide;
    }

    private static class Fx {
        int channel;
        Map<Integer, Object> params = new HashMap<>();
    }

    private static final ThreadLocal<Integer> error = new ThreadLocal<>();
    private static final Map<Integer, Integer> configs = new HashMap<>();
    private static final Map<Integer, Object> configPtrs = new HashMap<>();
    private static final Map<Integer, Stream> streams = new HashMap<>();
    private static final Map<Integer, Fx> fxs = new HashMap<>();
    private static final Timer slides = new Timer("BASS slides", true);
    private static int nextHandle = 1;
    private static boolean initialized;

    static {
        configs.put(BASS_CONFIG_BUFFER, 500);
        configs.put(BASS_CONFIG_GVOL_STREAM, 10000);
        configs.put(BASS_CONFIG_NET_TIMEOUT, 5000);
        configs.put(BASS_CONFIG_NET_BUFFER, 5000);
        configs.put(BASS_CONFIG_FLOAT, 1);
    }

    private static boolean ok(boolean result, int code) {
        error.set(result ? BASS_OK : code);
        return result;
    }

    private static Stream stream(int handle) {
        Stream s = streams.get(handle);
        ok(s != null, BASS_ERROR_HANDLE);
        return s;
    }

    public static int BASS_ErrorGetCode() {
        Integer code = error.get();
        return code == null ? BASS_OK : code;
    }

    public static int BASS_GetVersion() {
        return 0x02041100;
    }

    /**
     * device, freq and flags are ignored and the call always succeeds, even when already
     * initialized, unlike BASS, which can fail with an error code such as for a second init.
     */
    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        initialized = true;
        return ok(true, 0);
    }

    public static synchronized boolean BASS_Free() {
        for (Integer handle : new ArrayList<>(streams.keySet())) {
            BASS_StreamFree(handle);
        }
        initialized = false;
        return ok(true, 0);
    }

    /**
     * Every plugin load fails with BASS_ERROR_FILEFORM and returns 0, so no add-on format is ever
     * available, unlike BASS, which loads the named plugin.
     */
    public static int BASS_PluginLoad(String file, int flags) {
        ok(false, BASS_ERROR_FILEFORM);
        return 0;
    }

    /**
     * Succeeds for any handle, unlike BASS, which rejects an unknown plugin handle with
     * BASS_ERROR_HANDLE.
     */
    public static boolean BASS_PluginFree(int handle) {
        return ok(true, 0);
    }

    /**
     * Any option is accepted and stored, unlike BASS, which rejects unknown options with
     * BASS_ERROR_ILLPARAM; only BASS_CONFIG_NET_TIMEOUT and BASS_CONFIG_NET_BUFFER are read back,
     * by BASS_StreamCreateURL.
     */
    public static synchronized boolean BASS_SetConfig(int option, int value) {
        configs.put(option, value);
        return ok(true, 0);
    }

    public static synchronized int BASS_GetConfig(int option) {
        Integer value = configs.get(option);
        ok(value != null, BASS_ERROR_ILLPARAM);
        return value == null ? -1 : value;
    }

    public static synchronized boolean BASS_SetConfigPtr(int option, Object value) {
        configPtrs.put(option, value);
        return ok(true, 0);
    }

    /**
     * Connects and reads the response headers before returning, as BASS does; the data is then
     * read on the stream's own thread.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        String agent;
        String proxy;
        int timeout;
        int netBuffer;
        synchronized (BASS.class) {
            if (!initialized) {
                ok(false, BASS_ERROR_INIT);
                return 0;
            }
            agent = (String) configPtrs.get(BASS_CONFIG_NET_AGENT);
            proxy = (String) configPtrs.get(BASS_CONFIG_NET_PROXY);
            timeout = configs.get(BASS_CONFIG_NET_TIMEOUT);
            netBuffer = configs.get(BASS_CONFIG_NET_BUFFER);
        }

        Socket socket = null;
        List<String> headers = new ArrayList<>();
        InputStream in;
        try {
            // offset is ignored: the request never asks for a range, unlike BASS, which starts the
            // download at that offset.
            URL u = new URL(url);
            for (int redirects = 0; ; redirects++) {
                boolean https = "https".equalsIgnoreCase(u.getProtocol());
                int port = u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
                String target = u.getFile().isEmpty() ? "/" : u.getFile();
                String auth = null;
                socket = new Socket();
                if (proxy != null && !proxy.isEmpty() && !https) {
                    // "[user:pass@]server:port"
                    String server = proxy.substring(proxy.indexOf('@') + 1);
                    if (proxy.indexOf('@') > 0) {
                        auth = Base64.getEncoder().encodeToString(
                                proxy.substring(0, proxy.indexOf('@')).getBytes(StandardCharsets.UTF_8));
                    }
                    int colon = server.lastIndexOf(':');
                    socket.connect(new InetSocketAddress(server.substring(0, colon),
                            Integer.parseInt(server.substring(colon + 1))), timeout);
                    target = u.toString();
                } else {
                    socket.connect(new InetSocketAddress(u.getHost(), port), timeout);
                }
                if (https) {
                    socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, u.getHost(), port, true);
                }
                socket.setSoTimeout(timeout);

                String request = "GET " + target + " HTTP/1.0\r\n"
                        + "Host: " + u.getHost() + (u.getPort() != -1 ? ":" + u.getPort() : "") + "\r\n"
                        + "User-Agent: " + (agent != null ? agent : "BASS/2.4") + "\r\n"
                        + "Accept: */*\r\n"
                        + "Icy-MetaData: 1\r\n"
                        + (auth != null ? "Proxy-Authorization: Basic " + auth + "\r\n" : "")
                        + "Connection: close\r\n\r\n";
                OutputStream out = socket.getOutputStream();
                out.write(request.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();

                in = new BufferedInputStream(socket.getInputStream());
                headers.clear();
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    headers.add(line);
                }
                // "HTTP/1.1 200 OK" or "ICY 200 OK"
                String[] status = headers.isEmpty() ? new String[0] : headers.get(0).split(" ");
                int code = status.length > 1 ? Integer.parseInt(status[1]) : 0;
                String location = header(headers, "location");
                if (code / 100 == 3 && location != null && redirects < 5) {
                    socket.close();
                    u = new URL(u, location);
                    continue;
                }
                if (code != 200) {
                    socket.close();
                    ok(false, BASS_ERROR_FILEOPEN);
                    return 0;
                }
                socket.setSoTimeout(0);
                break;
            }
        } catch (SocketTimeoutException e) {
            close(socket);
            ok(false, BASS_ERROR_TIMEOUT);
            return 0;
        } catch (IOException | RuntimeException e) {
            close(socket);
            ok(false, BASS_ERROR_FILEOPEN);
            return 0;
        }

        // Only this header block ever reaches the callback, and only with BASS_STREAM_STATUS;
        // unlike BASS, downloaded data and the end of the download are never passed to it.
        if (proc != null && (flags & BASS_STREAM_STATUS) != 0) {
            // the headers as zero-terminated strings, ending with a double zero
            StringBuilder tags = new StringBuilder();
            for (String h : headers) {
                tags.append(h).append('\0');
            }
            tags.append('\0');
            proc.DOWNLOADPROC(ByteBuffer.wrap(tags.toString().getBytes(StandardCharsets.UTF_8)), 0, user);
        }

        String br = header(headers, "icy-br");
        String metaint = header(headers, "icy-metaint");
        int kbps = 128;
        if (br != null && br.matches("\\d+.*")) {
            kbps = Integer.parseInt(br.replaceAll("^(\\d+).*", "$1"));
        }

        final Stream s = new Stream();
        s.flags = flags;
        s.socket = socket;
        // the buffer holds BASS_CONFIG_NET_BUFFER ms at the stream's nominal rate
        s.bufferSize = (long) netBuffer * kbps * 1000 / 8 / 1000;
        synchronized (BASS.class) {
            s.handle = nextHandle++;
            streams.put(s.handle, s);
        }

        final InputStream input = in;
        final int interval = metaint != null ? Integer.parseInt(metaint.trim()) : 0;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(s, input, interval);
            }
        }, "BASS stream " + s.handle);
        reader.setDaemon(true);
        reader.start();

        // The handle is returned without checking that the data is audio, unlike BASS, which fails
        // with BASS_ERROR_FILEFORM on a format it cannot decode.
        ok(true, 0);
        return s.handle;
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

    private static String header(List<String> headers, String name) {
        for (String h : headers) {
            int colon = h.indexOf(':');
            if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return h.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reads the stream until the server closes it or the stream is stopped; metaint is the number
     * of data bytes between ICY metadata blocks (0 without metadata).
     */
    private static void read(Stream s, InputStream input, int metaint) {
        DataInputStream in = new DataInputStream(input);
        byte[] buf = new byte[4096];
        int untilMeta = metaint;
        try {
            while (true) {
                if (metaint > 0 && untilMeta == 0) {
                    // one length byte (in 16-byte units), then the zero-padded text
                    int length = in.read();
                    if (length < 0) {
                        break;
                    }
                    byte[] block = new byte[length * 16];
                    in.readFully(block);
                    untilMeta = metaint;
                    String text = new String(block, StandardCharsets.UTF_8);
                    if (text.indexOf('\0') >= 0) {
                        text = text.substring(0, text.indexOf('\0'));
                    }
                    List<Sync> changed = null;
                    synchronized (BASS.class) {
                        if (!text.isEmpty() && !text.equals(s.meta) && !s.closed) {
                            s.meta = text;
                            changed = syncs(s, BASS_SYNC_META);
                        }
                    }
                    call(changed, s.handle);
                    continue;
                }

                int n = in.read(buf, 0, metaint > 0 ? Math.min(buf.length, untilMeta) : buf.length);
                if (n < 0) {
                    break;
                }
                untilMeta -= n;
                synchronized (BASS.class) {
                    s.bytesRead += n;
                    int keep = Math.min(n, s.last.length);
                    System.arraycopy(s.last, keep, s.last, 0, s.last.length - keep);
                    System.arraycopy(buf, n - keep, s.last, s.last.length - keep, keep);
                }
            }
        } catch (IOException e) {
        }

        // The server closed the stream: playback ends once the channel plays what it has.
        List<Sync> ended;
        synchronized (BASS.class) {
            s.connected = false;
            while (!s.closed && !s.playing) {
                try {
                    BASS.class.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (s.closed) {
                return;
            }
            s.playing = false;
            ended = syncs(s, BASS_SYNC_END);
        }
        call(ended, s.handle);
        if ((s.flags & BASS_STREAM_AUTOFREE) != 0) {
            BASS_StreamFree(s.handle);
        }
        close(s.socket);
    }

    private static List<Sync> syncs(Stream s, int type) {
        List<Sync> list = new ArrayList<>();
        for (Sync sync : s.syncs) {
            if (sync.type == type) {
                list.add(sync);
            }
        }
        return list;
    }

    private static void call(List<Sync> list, int channel) {
        if (list != null) {
            for (Sync sync : list) {
                sync.proc.SYNCPROC(sync.handle, channel, 0, sync.user);
            }
        }
    }

    private static void stopStream(Stream s) {
        s.playing = false;
        s.paused = false;
        s.closed = true;
        s.connected = false;
        if (s.slide != null) {
            s.slide.cancel();
        }
        close(s.socket);
        BASS.class.notifyAll();
    }

    public static synchronized boolean BASS_StreamFree(int handle) {
        Stream s = stream(handle);
        if (s == null) {
            return false;
        }
        stopStream(s);
        streams.remove(handle);
        for (Iterator<Fx> it = fxs.values().iterator(); it.hasNext(); ) {
            if (it.next().channel == handle) {
                it.remove();
            }
        }
        return true;
    }

    public static synchronized long BASS_StreamGetFilePosition(int handle, int mode) {
        Stream s = stream(handle);
        if (s == null) {
            return -1;
        }
        switch (mode) {
            case BASS_FILEPOS_BUFFER:
                return Math.min(s.bytesRead, s.bufferSize);
            case BASS_FILEPOS_END:
                return s.bufferSize;
            case BASS_FILEPOS_CONNECTED:
                return s.connected ? 1 : 0;
            default:
                ok(false, BASS_ERROR_ILLPARAM);
                return -1;
        }
    }

    /**
     * info is left unfilled, unlike BASS, which writes the channel's format into it; the result
     * only tells whether the handle exists.
     */
    public static synchronized boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        return stream(handle) != null;
    }

    /**
     * Only BASS_TAG_META is kept; any other type, BASS_TAG_OGG included, gives null with
     * BASS_ERROR_NOTAVAIL, unlike BASS, which returns those tags when the stream has them.
     */
    public static synchronized Object BASS_ChannelGetTags(int handle, int tags) {
        Stream s = stream(handle);
        if (s == null) {
            return null;
        }
        Object value = tags == BASS_TAG_META ? s.meta : null;
        ok(value != null, BASS_ERROR_NOTAVAIL);
        return value;
    }

    public static synchronized int BASS_ChannelIsActive(int handle) {
        Stream s = stream(handle);
        if (s == null) {
            return BASS_ACTIVE_STOPPED;
        }
        return s.playing ? BASS_ACTIVE_PLAYING : s.paused ? BASS_ACTIVE_PAUSED : BASS_ACTIVE_STOPPED;
    }

    /**
     * restart is ignored, unlike BASS, where true plays the channel again from its start.
     */
    public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
        Stream s = stream(handle);
        if (s == null) {
            return false;
        }
        s.playing = true;
        s.paused = false;
        BASS.class.notifyAll();
        return true;
    }

    public static synchronized boolean BASS_ChannelPause(int handle) {
        Stream s = stream(handle);
        if (s == null || !ok(s.playing, BASS_ERROR_NOPLAY)) {
            return false;
        }
        s.playing = false;
        s.paused = true;
        return true;
    }

    public static synchronized boolean BASS_ChannelStop(int handle) {
        Stream s = stream(handle);
        if (s == null) {
            return false;
        }
        stopStream(s);
        return true;
    }

    public static synchronized boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        Stream s = stream(handle);
        if (s == null) {
            return false;
        }
        s.attribs.put(attrib, value);
        return true;
    }

    /**
     * The attribute takes its value at the end of the slide. A volume slide to -1 stops the
     * channel then, and frees it when it has BASS_STREAM_AUTOFREE.
     */
    public static synchronized boolean BASS_ChannelSlideAttribute(final int handle, final int attrib, final float value, int time) {
        final Stream s = stream(handle);
        if (s == null) {
            return false;
        }
        if (s.slide != null) {
            s.slide.cancel();
        }
        s.slide = new TimerTask() {
            @Override
            public void run() {
                if (attrib == BASS_ATTRIB_VOL && value < 0) {
                    BASS_ChannelStop(handle);
                    if ((s.flags & BASS_STREAM_AUTOFREE) != 0) {
                        BASS_StreamFree(handle);
                    }
                } else {
                    BASS_ChannelSetAttribute(handle, attrib, value);
                }
            }
        };
        slides.schedule(s.slide, Math.max(0, time));
        return true;
    }

    /**
     * FFT data is not computed: while the channel plays, the bins are derived from the latest
     * bytes read, otherwise they are zero.
     */
    public static synchronized int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        Stream s = stream(handle);
        if (s == null) {
            return -1;
        }
        // Only FFT requests with the top bit set are served; sample-data lengths fail with
        // BASS_ERROR_ILLPARAM, unlike BASS, which returns the channel's sample data.
        if ((length & 0x80000000) == 0) {
            ok(false, BASS_ERROR_ILLPARAM);
            return -1;
        }
        int count = Math.min(128 << (length & 7), buffer.capacity() / 4);
        for (int i = 0; i < count; i++) {
            buffer.putFloat(i * 4, s.playing ? (s.last[i % s.last.length] & 0xff) / 255f * 0.02f : 0);
        }
        return count * 4;
    }

    /**
     * param is ignored, and only BASS_SYNC_END and BASS_SYNC_META ever fire; BASS_SYNC_OGG_CHANGE
     * and other types are stored but never called, unlike BASS.
     */
    public static synchronized int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Stream s = stream(handle);
        if (s == null) {
            return 0;
        }
        Sync sync = new Sync();
        sync.handle = nextHandle++;
        sync.type = type;
        sync.proc = proc;
        sync.user = user;
        s.syncs.add(sync);
        return sync.handle;
    }

    /**
     * type and priority are ignored, so any effect type gets a handle and nothing is applied to
     * sound, unlike BASS, which fails for an effect type it does not know.
     */
    public static synchronized int BASS_ChannelSetFX(int handle, int type, int priority) {
        if (stream(handle) == null) {
            return 0;
        }
        Fx fx = new Fx();
        fx.channel = handle;
        int fxHandle = nextHandle++;
        fxs.put(fxHandle, fx);
        return fxHandle;
    }

    public static synchronized boolean BASS_ChannelRemoveFX(int handle, int fx) {
        Fx f = fxs.get(fx);
        if (!ok(f != null && f.channel == handle, BASS_ERROR_HANDLE)) {
            return false;
        }
        fxs.remove(fx);
        return true;
    }

    // PEAKEQ parameters are kept per band, the others once per effect
    private static int band(Object params) {
        return params instanceof BASS_FX.BASS_BFX_PEAKEQ ? ((BASS_FX.BASS_BFX_PEAKEQ) params).lBand : 0;
    }

    private static void copy(Object from, Object to) {
        try {
            for (Field field : from.getClass().getFields()) {
                field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized boolean BASS_FXSetParameters(int handle, Object params) {
        Fx fx = fxs.get(handle);
        if (!ok(fx != null, BASS_ERROR_HANDLE)) {
            return false;
        }
        try {
            Object kept = params.getClass().getConstructor().newInstance();
            copy(params, kept);
            fx.params.put(band(params), kept);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    public static synchronized boolean BASS_FXGetParameters(int handle, Object params) {
        Fx fx = fxs.get(handle);
        if (!ok(fx != null, BASS_ERROR_HANDLE)) {
            return false;
        }
        Object kept = fx.params.get(band(params));
        if (kept != null && kept.getClass() == params.getClass()) {
            copy(kept, params);
        }
        return true;
    }

    public static synchronized boolean BASS_FXReset(int handle) {
        return ok(fxs.containsKey(handle), BASS_ERROR_HANDLE);
    }
}
