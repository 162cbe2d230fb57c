// Stand-in for the desktop player's control server, used by the app's tests and by the
// README's start command. This file: the HTTP server (JSON-RPC, cover, download, upload,
// digest authentication), the UDP discovery reply and main().
//
// Error codes in a JSON-RPC "error" (see RpcException), to be mirrored by the app's CheckerCodes:
//   TRACK_NOT_FOUND = 11, CANCEL_NOT_AVAILABLE = 12, EXPECTED_ERROR = 13,
//   also PLAYLIST_NOT_FOUND = 14, PLAYLIST_READ_ONLY = 15, NOT_ALLOWED = 16,
//   and the JSON-RPC 2.0 codes -32700, -32600, -32601, -32602, -32603 for broken requests.
package standin.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Serves one {@link Player}. Paths: POST /RPC_JSON, GET /covers/{track}/{w}x{h}.png,
 * GET /downloadTrack/playlist_id/{p}/track_id/{t}, POST /uploadTrack/playlist_id/{p}.
 */
public final class StandInPlayer {
    private static final String REALM = "stand-in player";
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private final Player player;
    private final HttpServer server;
    private final ExecutorService executor;
    private final String nonce;
    private volatile String user;
    private volatile String password;
    private DatagramSocket discovery;

    private StandInPlayer(Player player, InetSocketAddress address) throws IOException {
        this.player = player;
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        nonce = hex(random);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in http");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(address, 50);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Loopback only, port 0 = a free port, library from stubs/player/library.json. */
    public static StandInPlayer start(int port) throws IOException {
        return start(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), defaultLibrary(), null);
    }

    /** A null folder makes a temporary one from the library's "files". */
    public static StandInPlayer start(InetSocketAddress address, Path library, Path folder) throws IOException {
        return new StandInPlayer(new Player(library, folder), address);
    }

    /** The library file: -Dplayer.library, else stubs/player/library.json below the working folder. */
    public static Path defaultLibrary() {
        return Path.of(System.getProperty("player.library", "stubs/player/library.json"));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public Player player() {
        return player;
    }

    /** Digest authentication is on while both are non-empty. */
    public void setCredentials(String user, String password) {
        boolean on = user != null && !user.isEmpty() && password != null && !password.isEmpty();
        this.user = on ? user : null;
        this.password = on ? password : null;
    }

    /**
     * Answers any datagram on the port (0 = free port) with a short one naming the HTTP port,
     * sent back to the sender's address and to replyPort (0 = the sender's port). Returns the
     * bound port. The reply waits 100 ms.
     */
    public synchronized int startDiscovery(int port, int replyPort) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(server.getAddress().getAddress(), port));
        discovery = socket;
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                    socket.receive(in);
                    Thread.sleep(100);
                    byte[] reply = ("port=" + getPort()).getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(reply, reply.length, in.getAddress(),
                            replyPort > 0 ? replyPort : in.getPort()));
                } catch (IOException | InterruptedException e) {
                    // closed by stop(), or one reply could not be sent
                }
            }
        }, "stand-in discovery");
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    public synchronized void stop() {
        player.close();
        if (discovery != null) {
            discovery.close();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!authorized(ex)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\""
                        + nonce + "\", algorithm=MD5");
                send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = ex.getRequestURI().getPath();
            String[] parts = path.split("/");
            boolean post = ex.getRequestMethod().equals("POST");
            if (path.equals("/RPC_JSON") && post) {
                rpc(ex);
            } else if (parts.length == 4 && parts[1].equals("covers")) {
                cover(ex, parts);
            } else if (parts.length == 6 && parts[1].equals("downloadTrack")) {
                download(ex, parts);
            } else if (parts.length == 4 && parts[1].equals("uploadTrack") && post) {
                upload(ex, parts);
            } else {
                send(ex, path.equals("/RPC_JSON") ? 405 : 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            // the client went away, or a handler failed; nothing more can be sent
        } finally {
            ex.close();
        }
    }

    private void rpc(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("jsonrpc", "2.0");
        reply.put("id", null);
        try {
            Object parsed;
            try {
                parsed = Json.parse(body);
            } catch (IllegalArgumentException e) {
                throw new RpcException(RpcException.PARSE_ERROR, e.getMessage());
            }
            if (!(parsed instanceof Map) || !(((Map<?, ?>) parsed).get("method") instanceof String)) {
                throw new RpcException(RpcException.INVALID_REQUEST, "Not a JSON-RPC request");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> request = (Map<String, Object>) parsed;
            reply.put("id", request.get("id"));
            Object params = request.get("params");
            if (params == null) {
                params = new LinkedHashMap<String, Object>();
            }
            if (!(params instanceof Map)) {
                throw new RpcException(RpcException.INVALID_PARAMS, "params must be an object");
            }
            @SuppressWarnings("unchecked")
            Object result = player.call((String) request.get("method"), (Map<String, Object>) params);
            if (result == null) {
                return; // closed while a long poll waited: drop the connection
            }
            reply.put("result", result);
        } catch (RpcException e) {
            reply.put("error", Player.map("code", e.getCode(), "message", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply.put("error", Player.map("code", RpcException.INTERNAL_ERROR, "message", e.toString()));
        }
        send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    private void cover(HttpExchange ex, String[] parts) throws IOException {
        String[] size = parts[3].replace(".png", "").split("x");
        int color;
        int w;
        int h;
        try {
            color = player.coverColor(Integer.parseInt(parts[2]));
            w = Math.max(1, Math.min(2000, Integer.parseInt(size[0])));
            h = Math.max(1, Math.min(2000, Integer.parseInt(size[1])));
        } catch (RuntimeException e) {
            color = -1;
            w = h = 0;
        }
        if (color < 0) {
            send(ex, 404, "text/plain", "No cover".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "image/png", png(w, h, color));
    }

    private void download(HttpExchange ex, String[] parts) throws IOException {
        Player.FileData file = null;
        if (parts[2].equals("playlist_id") && parts[4].equals("track_id")) {
            try {
                file = player.download(Integer.parseInt(parts[3]), Integer.parseInt(parts[5]));
            } catch (NumberFormatException ignored) {
                // answered as not found below
            }
        }
        if (file == null) {
            send(ex, 404, "text/plain", "No such track".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The header carries the name's UTF-8 bytes one per character, as the app decodes it.
        String name = new String(file.name().replace("\"", "'").getBytes(StandardCharsets.UTF_8),
                StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        send(ex, 200, "application/octet-stream", file.bytes());
    }

    /** Every part that names a file becomes a track of the playlist. */
    private void upload(HttpExchange ex, String[] parts) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        int status = 200;
        Map<String, Object> reply;
        try {
            if (!boundary.find()) {
                throw new RpcException(RpcException.INVALID_REQUEST, "Not a multipart body");
            }
            int playlistId;
            try {
                playlistId = Integer.parseInt(parts[3]);
            } catch (NumberFormatException e) {
                throw new RpcException(RpcException.PLAYLIST_NOT_FOUND, "Playlist not found: " + parts[3]);
            }
            List<Object> ids = new ArrayList<>();
            for (Map.Entry<String, byte[]> part : multipart(body, boundary.group(1))) {
                ids.add(player.addUpload(playlistId, part.getKey(), part.getValue()));
            }
            reply = Player.map("track_ids", ids);
        } catch (RpcException e) {
            status = e.getCode() == RpcException.PLAYLIST_NOT_FOUND ? 404 : e.getCode() == RpcException.INVALID_REQUEST ? 400 : 403;
            reply = Player.map("error", Player.map("code", e.getCode(), "message", e.getMessage()));
        }
        send(ex, status, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static List<Map.Entry<String, byte[]>> multipart(byte[] body, String boundary) {
        List<Map.Entry<String, byte[]>> files = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int headersEnd = indexOf(body, blank, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + blank.length);
            if (next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)\\bfilename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                name = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(headers);
            }
            if (name.find(0) && !name.group(1).isEmpty()) {
                int from = headersEnd + blank.length;
                files.add(Map.entry(name.group(1), Arrays.copyOfRange(body, from, Math.max(from, next - 2))));
            }
            pos = next;
        }
        return files;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // Digest authentication (RFC 2617, MD5, qop=auth); one nonce per server, nc not checked.
    // ----------------------------------------------------------------------------------------

    private boolean authorized(HttpExchange ex) {
        String u = user;
        String pw = password;
        if (u == null || pw == null) {
            return true;
        }
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) {
            return false;
        }
        Map<String, String> a = new HashMap<>();
        Matcher m = AUTH_PARAM.matcher(header.substring(7));
        while (m.find()) {
            a.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        }
        if (!u.equals(a.get("username")) || !nonce.equals(a.get("nonce")) || a.get("response") == null) {
            return false;
        }
        String ha1 = md5(u + ":" + REALM + ":" + pw);
        String ha2 = md5(ex.getRequestMethod() + ":" + a.get("uri"));
        String expected = a.get("qop") == null
                ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + a.get("nc") + ":" + a.get("cnonce") + ":" + a.get("qop") + ":" + ha2);
        return expected.equalsIgnoreCase(a.get("response"));
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    /** A solid colour PNG (8-bit RGB, no filtering). */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + 3 * width];
            for (int x = 0; x < width; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) {
                deflate.write(row);
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[]{(byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n'});
        chunk(data, "IHDR", header.toByteArray());
        chunk(data, "IDAT", pixels.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.writeInt(body.length);
        out.write(name);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }

    /**
     * Settings (system properties): player.port (3333), player.address (all addresses),
     * player.discoveryPort (3332, 0 = off), player.discoveryReplyPort (0 = the sender's port),
     * player.user and player.password (digest on when both set), player.library, player.folder.
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("player.port", 3333);
        String address = System.getProperty("player.address");
        String folder = System.getProperty("player.folder");
        StandInPlayer server = start(address == null ? new InetSocketAddress(port) : new InetSocketAddress(address, port),
                defaultLibrary(), folder == null ? null : Path.of(folder));
        server.setCredentials(System.getProperty("player.user"), System.getProperty("player.password"));
        int discoveryPort = Integer.getInteger("player.discoveryPort", 3332);
        if (discoveryPort > 0) {
            server.startDiscovery(discoveryPort, Integer.getInteger("player.discoveryReplyPort", 0));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in player listening on port " + server.getPort()
                + (discoveryPort > 0 ? ", discovery on UDP " + discoveryPort : "")
                + (server.user != null ? ", digest authentication on" : "")
                + "; BrowseFiles folder " + server.player.folder());
    }
}
