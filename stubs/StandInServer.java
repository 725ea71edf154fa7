// StandInServer: a stand-in for the game server, for runs and tests. It is not the real server (that
// one can't be had); it speaks the client's wire protocol as read from the client's code
// (net/ConnectionThread, SendThread, ReceiveThread, NetworkProbe, main/GameView, main/PhotoNameDialog,
// util/AssetLoader) and answers from a plain script of rules.
//
//   java stubs/StandInServer.java <script> [tcpPort] [httpPort]     (defaults 7070, 7080; port 0 = any)
//
// Binds 127.0.0.1 only, serves one TCP client at a time (a new connection replaces the old one) and
// prints every client line as "C> ..." and everything it sends as "S> ..." (control chars are shown
// in the script's escape form, a backslash, 'u' and 4 hex digits).
//
// Script, one item per line; blank lines and lines starting with '#' are skipped:
//   hello            starts the block sent right after the TCP handshake (and with the first HTTP
//                    answer for a new seed)
//   on <java regex>  starts a rule; find() is run against every decoded client line, and every
//                    rule that matches fires (in script order)
//   send <text>      one text line, "\n" added. Escapes: a backslash, 'u' and 4 hex digits gives that
//                    char (so a line can carry 0x1B-0x1F); two backslashes give one. The client
//                    drops a last line shorter than 2 chars, deletes chars below 0x0A, trims, and
//                    reads a line whose first byte is 0x00-0x08 as a binary frame.
//   frame <hex ..>   one raw binary frame, hex bytes separated by spaces
// All actions of one fired rule go out as one message. The server-list GET reaches the rules as the
// line "GET <path>?<query>" and is answered with the plain (unmasked) bytes of the matching rules;
// one that came to this port as to an HTTP proxy (the JVM's http.proxyHost, as ./run sets it) names
// its host: "GET http://<host><path>?<query>".
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Pattern;

public class StandInServer {
    static final byte[] KEY = {0x11, 0x22, 0x33, 0x44}; // key bytes of every message; the client echoes them
    static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    static final class Rule {
        final Pattern on;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final List<String> shown = new ArrayList<>();
        Rule(Pattern on) { this.on = on; }
    }

    static final List<Rule> rules = new ArrayList<>();
    static Rule hello;
    static volatile Socket current;
    static String httpSeed;                 // seed of the last HTTP game request (hello goes with a new one)
    static byte[] lastHttpBody = new byte[0]; // masked body of the last HTTP answer, for "?pos=N" resumes

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/StandInServer.java <script> [tcpPort] [httpPort]");
            System.exit(2);
        }
        load(Paths.get(args[0]));
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, args.length > 2 ? Integer.parseInt(args[2]) : 7080), 0);
        http.createContext("/", StandInServer::http);
        http.start();
        ServerSocket server = new ServerSocket(args.length > 1 ? Integer.parseInt(args[1]) : 7070, 5, lo);
        log("-- stand-in server: tcp 127.0.0.1:" + server.getLocalPort() + ", http 127.0.0.1:" + http.getAddress().getPort()
                + ", " + rules.size() + " rules");
        while (true) {
            Socket s = server.accept();
            Socket old = current;
            current = s;
            if (old != null) {
                log("-- new client replaces the old one");
                old.close();
            }
            new Thread(() -> serve(s)).start();
        }
    }

    static synchronized void log(String s) {
        OUT.println(s);
    }

    // ---- script ----

    static void load(Path file) throws IOException {
        Rule rule = null;
        int n = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            String t = raw.strip();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            if (t.equals("hello")) {
                rule = hello = new Rule(null);
            } else if (t.startsWith("on ")) {
                rule = new Rule(Pattern.compile(t.substring(3)));
                rules.add(rule);
            } else if (rule == null) {
                throw new IOException(file + ":" + n + ": action before any 'on' or 'hello'");
            } else if (t.startsWith("send ")) {
                String text = unescape(t.substring(5));
                if (text.trim().length() < 2 || text.charAt(0) < 9 || text.indexOf('\n') >= 0) {
                    log("-- warning " + file + ":" + n + ": the client reads this line badly: " + esc(text));
                }
                rule.body.writeBytes((text + "\n").getBytes(StandardCharsets.UTF_8));
                rule.shown.add(esc(text));
            } else if (t.startsWith("frame ")) {
                byte[] f = hex(t.substring(6));
                boolean named = f.length > 2 && f[2] >= 125; // types 125-127 carry their own lengths
                if (f.length < 3 || f[0] < 0 || f[0] > 8 || !named && (f[0] * 256 + (f[1] & 255) + 2 != f.length)) {
                    log("-- warning " + file + ":" + n + ": frame lead byte or length looks wrong");
                }
                rule.body.writeBytes(f);
                rule.shown.add("frame " + hexString(f));
            } else {
                throw new IOException(file + ":" + n + ": unknown line: " + t);
            }
        }
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == '\\') {
                b.append('\\');
                i++;
            } else if (c == '\\' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c < 0x20 || c == 0x7F) {
                b.append(String.format("\\u%04X", (int) c));
            } else if (c == '\\') {
                b.append("\\\\");
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    static byte[] hex(String s) {
        String[] parts = s.trim().split("\\s+");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    static String hexString(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(s.length() > 0 ? " " : "").append(String.format("%02X", x & 255));
        }
        return s.toString();
    }

    /** Logs each line and returns the bodies of the rules it fires, one per rule. */
    static List<byte[]> answer(String line, String note) {
        log("C> " + esc(line) + note);
        List<byte[]> out = new ArrayList<>();
        for (Rule r : rules) {
            if (r.on.matcher(line).find()) {
                out.add(show(r));
            }
        }
        return out;
    }

    static byte[] show(Rule r) {
        for (String s : r.shown) {
            log("S> " + s);
        }
        return r.body.toByteArray();
    }

    /** Forward chain undone by AssetLoader.applyMask(data, key): c[0]=p[0]^key, c[i]=p[i]^c[i-1]. */
    static byte[] mask(byte[] p, byte key) {
        byte[] c = new byte[p.length];
        byte prev = key;
        for (int i = 0; i < p.length; i++) {
            prev = c[i] = (byte) (p[i] ^ prev);
        }
        return c;
    }

    // ---- TCP ----

    static void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            log("C> " + esc(readLine(in)));                 // "CONNECT <seed>"
            byte[] h = new byte[10];                          // 80 5E 78 78 80 "kawa" 0A, or 72 72 to reconnect
            in.readFully(h);
            if (h[2] == 'r') {
                String session = readLine(in);
                byte[] k = new byte[4];
                in.readFully(k);
                log("C> hello " + hexString(h) + " reconnect, session " + esc(session) + ", key " + hexString(k));
            } else {
                log("C> hello " + hexString(h));
            }
            if (hello != null) {
                write(out, show(hello));
            }
            int rc = 0; // the client's LCG (GameView.resetCount), zeroed at connect, advanced once per packet
            while (true) {
                byte[] hd = new byte[6];
                in.readFully(hd);
                rc = rc * 214013 + 2531011;
                int shift = (((rc & 0xF0000) >>> 16) + hd[0]) & 0xF;
                int h16 = (hd[4] & 255) | (hd[5] & 255) << 8;
                int len = ((h16 << shift) | (h16 >>> (16 - shift))) & 0xFFFF;
                if (len == 0) {
                    log("C. keep-alive, key " + hexString(Arrays.copyOf(hd, 4)));
                    continue;
                }
                if (len > 512) {
                    log("-- desync: length " + len + " (header " + hexString(hd) + "), closing");
                    return;
                }
                byte[] p = new byte[len];
                in.readFully(p);
                byte prev = hd[4];
                for (int i = 0; i < p.length; i++) {
                    byte c = p[i];
                    p[i] ^= prev;
                    prev = c;
                }
                if (p[len - 1] != '\n') {
                    log("-- desync: payload does not end in \\n: " + esc(new String(p, StandardCharsets.UTF_8)) + ", closing");
                    return;
                }
                for (String line : new String(p, 0, len - 1, StandardCharsets.UTF_8).split("\n", -1)) {
                    for (byte[] body : answer(line, "")) {
                        write(out, body);
                    }
                }
            }
        } catch (EOFException | SocketException e) {
            log(s == current ? "-- client closed the connection" : "-- old connection closed");
        } catch (IOException e) {
            log("-- connection error: " + e);
        }
    }

    static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.readUnsignedByte()) != '\n'; ) {
            b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    /** One message: K0..K3, (length ^ 0xA5A5) LE, body masked from the header's byte 4; one write. */
    static void write(OutputStream out, byte[] body) throws IOException {
        int v = body.length ^ 0xA5A5;
        byte[] m = new byte[6 + body.length];
        System.arraycopy(KEY, 0, m, 0, 4);
        m[4] = (byte) v;
        m[5] = (byte) (v >> 8);
        System.arraycopy(mask(body, m[4]), 0, m, 6, body.length);
        synchronized (out) {
            out.write(m);
            out.flush();
        }
    }

    // ---- HTTP ----

    static void http(HttpExchange x) throws IOException {
        try (x) {
            URI u = x.getRequestURI();
            String path = u.getRawPath() + (u.getRawQuery() != null ? "?" + u.getRawQuery() : "");
            String line = (u.getHost() != null ? "http://" + u.getRawAuthority() : "") + path;
            String host = x.getRequestHeaders().getFirst("X-Online-Host");
            String via = host != null ? "  (X-Online-Host: " + host + ")" : "";
            byte[] req = x.getRequestBody().readAllBytes();
            byte[] reply;
            if (x.getRequestMethod().equals("GET")) {
                // server list (NetworkProbe.requestList): plain text, no mask
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                answer("GET " + line, via).forEach(b::writeBytes);
                reply = b.toByteArray();
                x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            } else if (!u.getPath().endsWith(".jsp")) {
                // photo upload (PhotoNameDialog.uploadPhoto): any 2xx counts as success
                log("C> photo upload POST " + path + ", " + req.length + " bytes" + via);
                reply = new byte[0];
            } else {
                reply = game(u, path, req, via);
            }
            x.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            x.getResponseBody().write(reply);
        } catch (RuntimeException e) {
            log("-- http error: " + e);
        }
    }

    /** HTTP game mode: POST /<seed>/<session>.jsp?sn=N with the body of ConnectionThread.buildRequestBody. */
    static synchronized byte[] game(URI u, String path, byte[] req, String via) {
        String q = u.getRawQuery() == null ? "" : u.getRawQuery();
        if (q.startsWith("pos=")) {                       // resume of a cut answer: the rest of the body
            int pos = Math.min(Integer.parseInt(q.substring(4)), lastHttpBody.length);
            log("-- POST " + path + ": resume from " + pos + via);
            return Arrays.copyOfRange(lastHttpBody, pos, lastHttpBody.length);
        }
        int sn = q.startsWith("sn=") ? Integer.parseInt(q.substring(3)) : 0;
        if (req.length < 2) {
            log("-- POST " + path + ": body shorter than 2 bytes");
            return new byte[0];
        }
        // key = (n-2) ^ (loginStep + idCounter), and sn carries idCounter, so loginStep can be recovered
        int key = (req[0] & 255) | (req[1] & 255) << 8;
        int step = ((key ^ (req.length - 2)) - sn) & 0xFFFF;
        byte[] p = new byte[req.length - 2];
        for (int i = 2; i < req.length; i++) {                // the chain starts from byte 0, not byte 1
            p[i - 2] = (byte) (req[i] ^ req[i == 2 ? 0 : i - 1]);
        }
        log("-- POST " + path + ", loginStep " + step + via);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String seed = u.getRawPath().split("/")[1];
        if (!seed.equals(httpSeed)) {
            httpSeed = seed;
            if (hello != null) {
                body.writeBytes(show(hello));
            }
        }
        String text = new String(p, StandardCharsets.UTF_8);
        if (!text.isEmpty()) {
            if (!text.endsWith("\n")) {
                log("-- desync: body does not end in \\n");
            }
            for (String line : text.substring(0, text.length() - (text.endsWith("\n") ? 1 : 0)).split("\n", -1)) {
                answer(line, "").forEach(body::writeBytes);
            }
        }
        // answer: 2 bytes (length ^ loginStep) LE, then the body masked from the first of them
        byte[] b = body.toByteArray();
        int v = b.length ^ step;
        lastHttpBody = mask(b, (byte) v);
        byte[] reply = new byte[2 + b.length];
        reply[0] = (byte) v;
        reply[1] = (byte) (v >> 8);
        System.arraycopy(lastHttpBody, 0, reply, 2, b.length);
        return reply;
    }
}
