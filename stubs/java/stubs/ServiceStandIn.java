/*
 * Stand-in for the messaging service's server (the hosts r./m./p./udp.sms-gateway.example and
 * the graphics pack host), for tests and manual runs on this machine. Plain Java SE 8.
 *
 * It listens on 127.0.0.1 and records every request it gets (transport, host, path, body) in a
 * list and, when a log file is named, as one tab-separated line there. It holds no answer of its
 * own: each request to the service takes the next reply its runner queued (ResponseParser's
 * grammar, e.g. "r=20&u=0"); with none queued it waits a while, then answers empty.
 *
 * One TCP port serves
 *  - HTTP: POST /b.php (the service), GET of any other path from the files folder (e.g. the
 *    graphics pack under /img/j/v1/), also as a proxy target: the app JVM started with
 *    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> sends every http:// request here;
 *  - the socket transport (ServerConnection): one request line in, one reply line out.
 * The UDP port serves the datagram transport (DatagramClient): handshake, fragments with ASM_END,
 * cumulative acknowledgements in a window of 33, client close and server finish. The app's UDP
 * port is 30101 and its hosts come from Settings, which a status reply sets: "ud=127.0.0.1" points
 * the UDP transport here, "dr=127.0.0.1:30101" the socket transport and the service's HTTP (the
 * JVM sends 127.0.0.1 past its proxy). Until then the default hosts reach it through the proxy.
 *
 * Command line:
 *   java -cp <classes> stubs.ServiceStandIn [--port 30101] [--udp-port 30101] [--files DIR]
 *        [--log FILE] [--replies FILE] [--wait SECONDS]
 * Replies: one per line from --replies, then from the lines typed on stdin (blank lines and lines
 * starting with '#' are skipped). --wait is how long a request waits for a reply (default 30).
 *
 * Java API: start(port, udpPort, filesDir, logFile) (port 0 picks a free one; tcpPort(),
 * udpPort()), enqueue(reply), requests(), stop().
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ServiceStandIn {

    /** One request as the server got it. */
    public static final class Recorded {
        public final String transport;
        public final String host;
        public final String path;
        public final String body;

        Recorded(String transport, String host, String path, String body) {
            this.transport = transport;
            this.host = host;
            this.path = path;
            this.body = body;
        }

        public String toString() {
            return transport + "\t" + host + "\t" + path + "\t" + body;
        }
    }

    private final List<Recorded> requests = Collections.synchronizedList(new ArrayList<Recorded>());
    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();
    private final File files;
    private final File log;
    private long waitMillis = 30000L;
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final Udp udpServer;
    private volatile boolean running = true;

    private ServiceStandIn(int port, int udpPort, File files, File log) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        this.files = files;
        this.log = log;
        this.tcp = new ServerSocket(port, 50, local);
        this.udp = new DatagramSocket(new InetSocketAddress(local, udpPort));
        this.udpServer = new Udp();
        daemon(new Runnable() {
            public void run() {
                acceptLoop();
            }
        });
        daemon(this.udpServer);
    }

    public static ServiceStandIn start(int port, int udpPort, File filesDir, File logFile) throws IOException {
        return new ServiceStandIn(port, udpPort, filesDir, logFile);
    }

    public static ServiceStandIn start(int port) throws IOException {
        return new ServiceStandIn(port, port, null, null);
    }

    public void enqueue(String reply) {
        replies.add(reply);
    }

    /** How long a request waits for a queued reply before it is answered empty. */
    public void setWaitMillis(long millis) {
        waitMillis = millis;
    }

    public List<Recorded> requests() {
        synchronized (requests) {
            return new ArrayList<Recorded>(requests);
        }
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            tcp.close();
        } catch (IOException e) {
        }
        udp.close();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** Records the request and returns the next queued reply, or "" when none comes in time. */
    private String answer(String transport, String host, String path, String body) {
        record(transport, host, path, body);
        try {
            String reply = replies.poll(waitMillis, TimeUnit.MILLISECONDS);
            return reply == null ? "" : reply;
        } catch (InterruptedException e) {
            return "";
        }
    }

    private void record(String transport, String host, String path, String body) {
        Recorded r = new Recorded(transport, host, path, body);
        requests.add(r);
        if (log != null) {
            synchronized (this) {
                try (FileWriter w = new FileWriter(log, true)) {
                    w.write(r.toString() + "\n");
                } catch (IOException e) {
                    System.err.println("log: " + e);
                }
            }
        }
    }

    // ---- TCP: HTTP and the socket transport ----

    private void acceptLoop() {
        while (running) {
            try {
                final Socket s = tcp.accept();
                daemon(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String here = "127.0.0.1:" + s.getLocalPort();
            String line;
            while ((line = readLine(in)) != null) {
                if (line.matches("[A-Z]+ \\S+ HTTP/1\\.\\d")) {
                    if (!serveHttp(line, in, out)) {
                        break;
                    }
                } else if (line.length() > 0) {
                    String reply = answer("socket", here, "", line);
                    out.write((reply + "\n").getBytes("ISO-8859-1"));
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /** Serves one HTTP request; returns whether the connection stays open. */
    private boolean serveHttp(String requestLine, InputStream in, OutputStream out) throws IOException {
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        Map<String, String> headers = new HashMap<String, String>();
        String h;
        while ((h = readLine(in)) != null && h.length() > 0) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
        }
        byte[] body = readBody(in, headers);

        URI uri = URI.create(parts[1]);
        String host = uri.getHost() != null ? uri.getHost() : headers.get("host");
        if (host != null && host.indexOf(':') != -1) {
            host = host.substring(0, host.indexOf(':'));
        }
        String path = uri.getRawPath();

        int status = 200;
        String type = "text/plain";
        byte[] content;
        if (method.equals("POST") && path.equals("/b.php")) {
            content = answer("http", host, path, new String(body, "ISO-8859-1")).getBytes("ISO-8859-1");
        } else {
            record("http", host, path, new String(body, "ISO-8859-1"));
            File f = files == null ? null : new File(files, path);
            if (method.equals("GET") && f != null && f.isFile()
                    && f.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator)) {
                content = Files.readAllBytes(f.toPath());
                if (path.endsWith(".png")) {
                    type = "image/png";
                } else {
                    type = "application/octet-stream";
                }
            } else {
                status = 404;
                content = new byte[0];
            }
        }

        String connection = headers.get("connection");
        boolean keep = parts[2].equals("HTTP/1.1") ? !"close".equalsIgnoreCase(connection)
                : "keep-alive".equalsIgnoreCase(connection);
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : " Not Found").append("\r\n");
        head.append("Content-Type: ").append(type).append("\r\n");
        head.append("Content-Length: ").append(content.length).append("\r\n");
        head.append("Connection: ").append(keep ? "keep-alive" : "close").append("\r\n\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));
        out.write(content);
        out.flush();
        return keep;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            String size;
            while ((size = readLine(in)) != null) {
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while ((size = readLine(in)) != null && size.length() > 0) {
                        // trailers
                    }
                    break;
                }
                copy(in, body, n);
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(buf, off, n - off);
            if (r == -1) {
                throw new IOException("truncated body");
            }
            off += r;
        }
        out.write(buf);
    }

    /** A line without its CR LF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                return line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.length() > 0 ? line.toString() : null;
    }

    // ---- UDP: the datagram transport ----

    private static final int SPECIAL = 4;
    private static final int NO_OP = 2;
    private static final int ASM_END = 1;
    private static final int WINDOW = 33;
    private static final int CHUNK = 160;

    /** header: client id (LE16), packet id, ack, flags, checksum; then the data */
    private static byte[] packet(short clientId, int packetId, int ack, int flags, byte[] data) {
        byte[] b = new byte[6 + data.length];
        b[0] = (byte) clientId;
        b[1] = (byte) (clientId >> 8);
        b[2] = (byte) packetId;
        b[3] = (byte) ack;
        b[4] = (byte) flags;
        System.arraycopy(data, 0, b, 6, data.length);
        b[5] = checksum(b);
        return b;
    }

    /** The low byte of -(client id + packet id + flags + ack + length + data), signed values. */
    private static byte checksum(byte[] b) {
        int sum = (short) ((b[0] & 0xFF) | (b[1] << 8)) + b[2] + b[4] + b[3] + (b.length - 6);
        for (int i = 6; i < b.length; i++) {
            sum += b[i];
        }
        return (byte) -sum;
    }

    private final class Session {
        final short id;
        final SocketAddress peer;
        int received; // last client packet id taken in order
        final Map<Integer, byte[]> early = new HashMap<Integer, byte[]>();
        final ByteArrayOutputStream request = new ByteArrayOutputStream();
        boolean answering;
        boolean replied;
        boolean finished;
        int nextId = 1;
        final List<byte[]> unacked = new ArrayList<byte[]>();
        final List<byte[]> waiting = new ArrayList<byte[]>();
        int firstUnacked = 1;
        long lastSend;
        long lastHeard = System.currentTimeMillis();

        Session(short id, SocketAddress peer) {
            this.id = id;
            this.peer = peer;
        }
    }

    private final class Udp implements Runnable {
        private final Map<Short, Session> sessions = new HashMap<Short, Session>();
        private final Map<String, Session> byNonce = new HashMap<String, Session>();
        private final Random random = new Random();

        public void run() {
            daemon(new Runnable() {
                public void run() {
                    while (running) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            return;
                        }
                        tick();
                    }
                }
            });
            byte[] buf = new byte[2048];
            while (running) {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                try {
                    udp.receive(dp);
                } catch (IOException e) {
                    return;
                }
                byte[] b = new byte[dp.getLength()];
                System.arraycopy(dp.getData(), dp.getOffset(), b, 0, b.length);
                if (b.length >= 6 && checksum(b) == b[5]) {
                    receive(b, dp.getSocketAddress());
                }
            }
        }

        private synchronized void receive(byte[] b, SocketAddress from) {
            short clientId = (short) ((b[0] & 0xFF) | (b[1] << 8));
            int packetId = b[2] & 0xFF;
            int ack = b[3] & 0xFF;
            int flags = b[4];
            byte[] data = new byte[b.length - 6];
            System.arraycopy(b, 6, data, 0, data.length);

            if ((flags & SPECIAL) != 0 && clientId == 0 && data.length > 0 && data[0] == 0) {
                // handshake; a repeated one gets the same session
                String key = from + "/" + new String(data, 3, Math.max(0, data.length - 3), java.nio.charset.StandardCharsets.ISO_8859_1);
                Session s = byNonce.get(key);
                if (s == null) {
                    short id;
                    do {
                        id = (short) (1 + random.nextInt(32767));
                    } while (sessions.containsKey(id));
                    s = new Session(id, from);
                    sessions.put(id, s);
                    byNonce.put(key, s);
                }
                send(s, packet(s.id, 0, 0, SPECIAL, new byte[] {0}));
                return;
            }
            Session s = sessions.get(clientId);
            if (s == null) {
                return;
            }
            s.lastHeard = System.currentTimeMillis();
            if (s.finished) {
                send(s, packet(s.id, 0, s.received, SPECIAL, new byte[] {1}));
                return;
            }
            // cumulative acknowledgement of our packets
            int acked = ((ack - s.firstUnacked) & 0xFF) + 1;
            if (acked <= s.unacked.size()) {
                s.unacked.subList(0, acked).clear();
                s.firstUnacked = (s.firstUnacked + acked) & 0xFF;
                flush(s);
            }
            if ((flags & SPECIAL) != 0) {
                // client close: finish once the reply is through, or when none was asked
                boolean through = s.replied && s.unacked.isEmpty() && s.waiting.isEmpty();
                if (through || !s.answering) {
                    s.finished = true;
                    send(s, packet(s.id, 0, s.received, SPECIAL, new byte[] {1}));
                }
                return;
            }
            if ((flags & NO_OP) != 0) {
                return;
            }
            int offset = (packetId - (s.received + 1)) & 0xFF;
            if (offset < WINDOW && !s.early.containsKey(packetId)) {
                s.early.put(packetId, b);
            }
            byte[] next;
            while ((next = s.early.remove((s.received + 1) & 0xFF)) != null) {
                s.received = next[2] & 0xFF;
                s.request.write(next, 6, next.length - 6);
                byte[] sofar = s.request.toByteArray();
                if ((next[4] & ASM_END) != 0 && sofar.length > 0 && sofar[sofar.length - 1] == '\n' && !s.answering) {
                    s.answering = true;
                    final Session session = s;
                    final String body = new String(sofar, 0, sofar.length - 1, java.nio.charset.StandardCharsets.ISO_8859_1);
                    daemon(new Runnable() {
                        public void run() {
                            reply(session, answer("udp", "127.0.0.1:" + udp.getLocalPort(), "", body));
                        }
                    });
                }
            }
            // acknowledge what came in order
            send(s, packet(s.id, 0, s.received, NO_OP, new byte[0]));
        }

        private synchronized void reply(Session s, String reply) {
            byte[] bytes;
            try {
                bytes = (reply + "\n").getBytes("ISO-8859-1");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            for (int off = 0; off < bytes.length; off += CHUNK) {
                int n = Math.min(CHUNK, bytes.length - off);
                byte[] data = new byte[n];
                System.arraycopy(bytes, off, data, 0, n);
                int flags = off + n == bytes.length ? ASM_END : 0;
                // the ack byte is filled in when the packet is sent
                s.waiting.add(packet(s.id, s.nextId, 0, flags, data));
                s.nextId = (s.nextId + 1) & 0xFF;
            }
            s.replied = true;
            flush(s);
        }

        /** Sends waiting packets while the window has room. */
        private void flush(Session s) {
            while (s.unacked.size() < WINDOW && !s.waiting.isEmpty()) {
                byte[] p = s.waiting.remove(0);
                s.unacked.add(p);
                sendData(s, p);
            }
        }

        private void sendData(Session s, byte[] p) {
            p[3] = (byte) s.received;
            p[5] = checksum(p);
            send(s, p);
            s.lastSend = System.currentTimeMillis();
        }

        /** Resends what is not acknowledged, drops sessions silent for two minutes. */
        private synchronized void tick() {
            long now = System.currentTimeMillis();
            for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
                Session s = it.next();
                if (now - s.lastHeard > 120000L) {
                    it.remove();
                    byNonce.values().remove(s);
                } else if (!s.finished && !s.unacked.isEmpty() && now - s.lastSend >= 1000L) {
                    for (byte[] p : s.unacked) {
                        sendData(s, p);
                    }
                }
            }
        }

        private void send(Session s, byte[] p) {
            try {
                udp.send(new DatagramPacket(p, p.length, s.peer));
            } catch (IOException e) {
                // the socket is closed
            }
        }
    }

    // ---- command line ----

    public static void main(String[] args) throws IOException {
        int port = 30101;
        int udpPort = -1;
        File files = null;
        File log = null;
        File replyFile = null;
        long wait = 30;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            if (args[i].equals("--port")) {
                port = Integer.parseInt(v);
            } else if (args[i].equals("--udp-port")) {
                udpPort = Integer.parseInt(v);
            } else if (args[i].equals("--files")) {
                files = new File(v);
            } else if (args[i].equals("--log")) {
                log = new File(v);
            } else if (args[i].equals("--replies")) {
                replyFile = new File(v);
            } else if (args[i].equals("--wait")) {
                wait = Long.parseLong(v);
            } else {
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ServiceStandIn server = start(port, udpPort == -1 ? port : udpPort, files, log);
        server.setWaitMillis(wait * 1000L);
        System.out.println("service stand-in on 127.0.0.1 tcp " + server.tcpPort() + " udp " + server.udpPort());
        if (replyFile != null) {
            queueLines(server, new FileInputStream(replyFile));
        }
        queueLines(server, System.in);
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void queueLines(ServiceStandIn server, InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                server.enqueue(line);
            }
        }
        r.close();
    }
}
