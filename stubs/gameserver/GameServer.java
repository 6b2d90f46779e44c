/*
 * Stand-in for the game's download server (not available here). It plays the part of
 * <ServerURL>get.cgi and <ServerURL><name>.dat for the client classes THttp, THttp2, TDownloadFiles2
 * and TMovie, and builds the .mkh/.mkp packs that TStorage.PackManager reads, from a plain folder:
 *
 *   GAME_DIR/P/x.y   (each sub-folder P)  -> pack P: "P.mkh" (table) + "P.mkp" (data), entries = the files
 *                                            in P/ (not recursive), names lower case, at most 23 bytes,
 *                                            sorted with String.compareTo (PackManager.getFileId is a
 *                                            binary search), every data byte XOR 0xA7
 *   GAME_DIR/f       (each top-level file)  -> served as it is (BGM "x.snd", movies "x.dat", ...)
 *
 * Protocol (every answer carries an exact Content-Length, unless the test hook `chunked` is set; an empty
 * body is sent with length -1, which com.sun.net.httpserver turns into "Content-length: 0" instead of chunked
 * encoding):
 *   POST .../get.cgi  mode=listtry | mode=listbuy   -> "local,server,size,md5\n" per served file (Shift_JIS
 *                                                      text, as TStorage.loadTextSub reads it); the same
 *                                                      list for both modes
 *   POST .../get.cgi  mode=get&file=F&offset=N      -> bytes N..end of F (F = server or local name)
 *   POST .../get.cgi  mode=file&file=P/E&ver=V      -> the stored (XOR-ed) bytes of entry E of pack P
 *   GET  .../<name>                                 -> the whole top-level file (movies: "<name>.dat")
 *   unknown file / cgi path -> 404; unknown mode or bad offset -> 400; offset past the end -> 416
 * The form body is split on '&' and '=' and URL-decoded (UTF-8); the client does not encode it.
 * Names in the list: a pack P is listed as "P.mkh,P.<ver>.mkh,..." and "P.mkp,P.<ver>.mkp,..." (the client's
 * TDownloadFiles2.checkVersion splits the server name "P.<ver>.mkh" on '.' and compares <ver> with the 4
 * version bytes of the local .mkh); a plain file f is listed as "f,f,...".
 *
 * Everything is read and built in memory by start(): a snapshot of the folder at that moment.
 * Plain Java 17, no dependencies. Alone: java stubs/gameserver/GameServer.java GAME_DIR PORT
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameServer {
    /** The 4 version bytes written into every .mkh and used in the server names "P.0001.mkh". */
    public static final String VERSION = "0001";
    /** CGI name the client posts to (Avg.readSetting: settings.serverCgi = "get.cgi"). */
    public static final String CGI = "get.cgi";

    // TStorage.PackManager constants
    static final int PACK_ID = 0x6d6b7000;
    static final int HEADER_SIZE = 32;
    static final int TABLE_ENTRY_SIZE = 32;
    static final int NAME_LENGTH = 23;
    static final int XOR = 0xa7;
    static final int XOR_DWORD = 0xa7a7a7a7;

    /**
     * Test hook: every request in arrival order: the raw POST body ("mode=get&file=x.snd&offset=0")
     * or "GET " + path for GET requests. Synchronized list; iterate inside synchronized(requests).
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final File gameDir;
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;

    /** Served files by local name, in list order. */
    private final Map<String, Served> served = new LinkedHashMap<>();
    /** Served files by local and by server name. */
    private final Map<String, Served> byName = new HashMap<>();
    /** Packs by name (folder name). */
    private final Map<String, Pack> packs = new HashMap<>();
    private final Set<String> corruptOnce = ConcurrentHashMap.newKeySet();
    /** Test hook: answers carry no Content-Length (chunked), as some servers send them. */
    public volatile boolean chunked;

    private static final class Served {
        final String local, server;
        final byte[] data;
        final String md5;

        Served(String local, String server, byte[] data) {
            this.local = local;
            this.server = server;
            this.data = data;
            this.md5 = md5(data);
        }
    }

    private static final class Pack {
        final String name;
        final Map<String, int[]> entries = new TreeMap<>(); // name -> {offset, size} in .mkp
        byte[] mkh, mkp;

        Pack(String name) {
            this.name = name;
        }
    }

    public GameServer(File gameDir, int port) {
        this.gameDir = gameDir;
        this.requestedPort = port;
    }

    /** Reads the game folder, builds the packs and starts listening on 127.0.0.1. */
    public synchronized void start() throws IOException {
        if (server != null) return;
        build();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "GameServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public synchronized int getPort() {
        if (server == null) throw new IllegalStateException("not started");
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** Test hook: the next mode=get / GET answer for this file has its last byte flipped (same length). */
    public void corruptNextGet(String name) {
        Served s = byName.get(name);
        if (s == null) throw new IllegalArgumentException("not served: " + name);
        corruptOnce.add(s.local);
    }

    /** Test hook: how many requests had this mode ("listtry", "get", "file", ...), or "GET" for GETs. */
    public int count(String mode) {
        int n = 0;
        synchronized (requests) {
            for (String r : requests) {
                String m = r.startsWith("GET ") ? "GET" : parseForm(r).get("mode");
                if (mode.equals(m)) n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- building

    private void build() throws IOException {
        served.clear();
        byName.clear();
        packs.clear();
        File[] top = gameDir.listFiles();
        if (top == null) throw new IOException("not a folder: " + gameDir);
        Arrays.sort(top);
        List<Served> plain = new ArrayList<>();
        for (File f : top) {
            String n = f.getName();
            if (n.startsWith(".")) continue;
            if (f.isDirectory()) {
                Pack p = buildPack(f);
                packs.put(p.name, p);
                add(new Served(p.name + ".mkh", p.name + "." + VERSION + ".mkh", p.mkh));
                add(new Served(p.name + ".mkp", p.name + "." + VERSION + ".mkp", p.mkp));
            } else if (f.isFile()) {
                if (n.lastIndexOf('.') < 0) {
                    warn(n + " has no extension: TDownloadFiles2 lists it but never checks or downloads it");
                }
                plain.add(new Served(n, n, Files.readAllBytes(f.toPath())));
            }
        }
        for (Served s : plain) {
            if (served.containsKey(s.local)) {
                warn("top-level file " + s.local + " clashes with a pack file, not served");
                continue;
            }
            add(s);
        }
    }

    private void add(Served s) {
        served.put(s.local, s);
        byName.put(s.local, s);
        byName.put(s.server, s);
    }

    /** Builds P.mkh and P.mkp exactly as TStorage.PackManager.initialize / getFileId / FD.read read them. */
    private Pack buildPack(File dir) throws IOException {
        Pack p = new Pack(dir.getName());
        File[] files = dir.listFiles();
        TreeMap<String, File> sorted = new TreeMap<>(); // String.compareTo order = getFileId's binary search
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith(".")) continue;
                if (!f.isFile()) {
                    warn(dir.getName() + "/" + f.getName() + " is not a file, not packed");
                    continue;
                }
                String name = f.getName().toLowerCase(Locale.ROOT);
                int len = name.getBytes(StandardCharsets.UTF_8).length;
                if (len > NAME_LENGTH) {
                    warn(dir.getName() + "/" + name + " longer than " + NAME_LENGTH + " bytes, not packed");
                    continue;
                }
                if (sorted.containsKey(name)) {
                    warn(dir.getName() + "/" + f.getName() + " has the same lower-case name as another file, not packed");
                    continue;
                }
                sorted.put(name, f);
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteBuffer table = ByteBuffer.allocate(HEADER_SIZE + TABLE_ENTRY_SIZE * sorted.size()).order(ByteOrder.BIG_ENDIAN);
        table.position(HEADER_SIZE);
        for (Map.Entry<String, File> e : sorted.entrySet()) {
            byte[] b = Files.readAllBytes(e.getValue().toPath());
            long offset = data.size();
            if (offset + b.length > Integer.MAX_VALUE) throw new IOException("pack too big: " + dir);
            for (int i = 0; i < b.length; i++) b[i] ^= (byte) XOR;
            data.write(b);
            if (b.length == 0) {
                warn(dir.getName() + "/" + e.getKey() + " is empty: the client can never read an empty entry"
                        + " (PackManager.FD.read returns -1), and importing it marks the next entry not imported");
            } else if (b[0] == 0) {
                warn(dir.getName() + "/" + e.getKey() + " starts with byte 0xA7: its stored first byte is 0, which"
                        + " the client takes for \"not imported yet\" (it will ask mode=file for it)");
            }
            p.entries.put(e.getKey(), new int[]{(int) offset, b.length});
            byte[] nameBytes = e.getKey().getBytes(StandardCharsets.UTF_8);
            table.putInt((int) offset ^ XOR_DWORD);
            table.putInt(b.length ^ XOR_DWORD);
            table.put((byte) (nameBytes.length ^ XOR));
            for (int i = 0; i < NAME_LENGTH; i++) table.put((byte) ((i < nameBytes.length ? nameBytes[i] : 0) ^ XOR));
        }
        p.mkp = data.toByteArray();
        // header: id, 4 version bytes, header size (= length of the .mkh), file size (= length of the .mkp),
        // count, 12 reserved bytes. PackManager reads id, version and count; it ignores the two sizes.
        table.putInt(0, PACK_ID);
        table.put(4, VERSION.getBytes(StandardCharsets.US_ASCII));
        table.putInt(8, table.capacity());
        table.putInt(12, p.mkp.length);
        table.putInt(16, sorted.size());
        p.mkh = table.array();
        return p;
    }

    // ---------------------------------------------------------------- serving

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(method)) {
                String body;
                try (InputStream in = ex.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                requests.add(body);
                if (!path.endsWith("/" + CGI)) {
                    send(ex, 404, "unknown cgi: " + path);
                    return;
                }
                cgi(ex, parseForm(body));
            } else if ("GET".equals(method)) {
                requests.add("GET " + path);
                String name = path.startsWith("/") ? path.substring(1) : path;
                Served s = byName.get(name);
                if (s == null) s = byName.get(name.substring(name.lastIndexOf('/') + 1)); // any <base> prefix
                if (s == null) {
                    send(ex, 404, "not found: " + path);
                    return;
                }
                sendFile(ex, s, 0);
            } else {
                send(ex, 405, "method not allowed");
            }
        } catch (RuntimeException e) {
            warn("request failed: " + e);
            throw e;
        }
    }

    private void cgi(HttpExchange ex, Map<String, String> form) throws IOException {
        String mode = form.get("mode");
        if ("listtry".equals(mode) || "listbuy".equals(mode)) {
            StringBuilder sb = new StringBuilder();
            for (Served s : served.values()) {
                sb.append(s.local).append(',').append(s.server).append(',')
                        .append(s.data.length).append(',').append(s.md5).append('\n');
            }
            send(ex, 200, sb.toString().getBytes(Charset.forName("Shift_JIS")), "text/plain; charset=Shift_JIS");
        } else if ("get".equals(mode)) {
            Served s = form.get("file") == null ? null : byName.get(form.get("file"));
            if (s == null) {
                send(ex, 404, "not found: " + form.get("file"));
                return;
            }
            long offset;
            try {
                offset = form.get("offset") == null ? 0 : Long.parseLong(form.get("offset").trim());
            } catch (NumberFormatException e) {
                send(ex, 400, "bad offset: " + form.get("offset"));
                return;
            }
            if (offset < 0 || offset > s.data.length) {
                send(ex, 416, "offset out of range: " + offset);
                return;
            }
            sendFile(ex, s, (int) offset);
        } else if ("file".equals(mode)) {
            // file=P/E (THttp.executeCgi: "mode=file&file=" + filename + "&ver=" + getVersionPack(filename));
            // the version is not checked: this server holds one version of each pack.
            String file = form.get("file");
            int slash = file == null ? -1 : file.indexOf('/');
            Pack p = slash < 0 ? null : packs.get(file.substring(0, slash));
            int[] e = null;
            if (p != null) {
                String entry = file.substring(slash + 1);
                e = p.entries.get(entry);
                if (e == null) e = p.entries.get(entry.toLowerCase(Locale.ROOT));
            }
            if (e == null) {
                send(ex, 404, "not found: " + file);
                return;
            }
            send(ex, 200, Arrays.copyOfRange(p.mkp, e[0], e[0] + e[1]), "application/octet-stream");
        } else {
            send(ex, 400, "unknown mode: " + mode);
        }
    }

    private void sendFile(HttpExchange ex, Served s, int offset) throws IOException {
        byte[] b = Arrays.copyOfRange(s.data, offset, s.data.length);
        if (corruptOnce.remove(s.local) && b.length > 0) b[b.length - 1] ^= (byte) 0xff;
        send(ex, 200, b, "application/octet-stream");
    }

    private void send(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
    }

    private void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // length 0 means chunked; -1 means "no body" and gives Content-length: 0
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : chunked ? 0 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** application/x-www-form-urlencoded: name=value pairs joined by '&', URL-decoded (UTF-8). */
    static Map<String, String> parseForm(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) { // bad %-escape: keep the raw text
                m.putIfAbsent(k, v);
            }
        }
        return m;
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void warn(String s) {
        System.err.println("GameServer: " + s);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/gameserver/GameServer.java GAME_DIR PORT");
            System.exit(2);
        }
        GameServer gs = new GameServer(new File(args[0]), Integer.parseInt(args[1]));
        gs.start();
        Runtime.getRuntime().addShutdownHook(new Thread(gs::stop));
        System.out.println("GameServer: serving " + args[0] + " at http://127.0.0.1:" + gs.getPort() + "/ ("
                + gs.served.size() + " files)");
        for (Served s : gs.served.values()) {
            System.out.println("  " + s.local + "," + s.server + "," + s.data.length + "," + s.md5);
        }
        Thread.currentThread().join();
    }
}
