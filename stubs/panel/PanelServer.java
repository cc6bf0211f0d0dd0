/*
 * STAND-IN for the signage panel server (not part of the app). A small working HTTP server with
 * real in-memory state, for running the kiosk app against on this machine:
 *
 *   java stubs/panel/PanelServer.java [port]          (JDK 17, no other dependency; default 8080)
 *
 * It binds 127.0.0.1 only. Device calls (what the app sends):
 *   POST /api/device/register        {hardware_id,device_info,app_version} -> known hardware: its
 *                                     credentials {device_id,token,portal_url?,config?}; else a fresh {pairing_code}
 *   GET  /api/device/pairing?hardware_id=&code=  -> credentials once assigned, {status:"pending"},
 *                                     or {status:"expired"} for an unknown/expired code
 *   POST /api/device/heartbeat       telemetry -> {commands:[{id,type,args}]} (removed from the queue once sent)
 *   POST /api/device/command-ack     {command_id,ok,detail} -> {} ; an acked "unpair" forgets the hardware
 *   POST /api/device/logs            {log,at} -> {}
 *   POST /api/device/screenshot[?request_id=]  image/jpeg bytes -> {}
 *   POST /api/device/plays           {device_id,plays:[...]} -> {accepted:n}
 *   GET  /api/app/latest?channel=&current=  -> {version_code,url,sha256} of the published APK, or {}
 *   GET  /files/app.apk              the published APK
 * Device calls after registration need "Authorization: Bearer <token>" (and, if sent, a matching
 * "X-Device-Id"); a command ack sent without credentials (the app drops them on unpair before it
 * acks) is accepted by its command id, which only the panel hands out.
 * Admin calls (this stand-in's own):
 *   POST /admin/assign   {code, device_id?, token?, portal_url?, config?} -> the credentials
 *   POST /admin/command  {device_id, type, args?} -> {id}   (queued for the next heartbeat)
 *   POST /admin/release  {version_code, apk}     -> the descriptor (apk = path of a local file)
 *   GET  /admin/state    JSON dump of devices, codes, queued commands, acks, logs, screenshots, plays
 * Every answer carries a Date header (the app takes its clock offset from it).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PanelServer {

    static final long CODE_TTL_MS = 15 * 60 * 1000L;
    static final SecureRandom RANDOM = new SecureRandom();

    /** A paired screen. */
    static final class Device {
        String deviceId, token, hardwareId, portalUrl;
        Object config;
        Map<String, Object> lastHeartbeat;
        long lastSeen;
        final List<Map<String, Object>> queue = new ArrayList<>();
    }

    /** A pairing code handed to a hardware id; assigned once an admin names its device. */
    static final class Code {
        String code, hardwareId;
        long issuedAt;
        Device assigned;
    }

    final Map<String, Device> byHardware = new LinkedHashMap<>();
    final Map<String, Device> byId = new LinkedHashMap<>();
    final Map<String, Code> codes = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> sent = new HashMap<>(); // command id -> command (+ device_id)
    final List<Object> acks = new ArrayList<>();
    final List<Object> logs = new ArrayList<>();
    final List<Object> screenshots = new ArrayList<>();
    final List<Object> plays = new ArrayList<>();
    int commandSeq, deviceSeq;
    Map<String, Object> release; // {version_code, url, sha256} + file path
    Path releaseFile;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        PanelServer panel = new PanelServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", panel::handle);
        server.start();
        System.out.println("Panel stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] raw = readAll(ex.getRequestBody());
            synchronized (this) {
                System.out.println(method + " " + ex.getRequestURI() + " (" + raw.length + " bytes)");
                if (method.equals("GET") && path.equals("/files/app.apk")) {
                    if (releaseFile == null) send(ex, 404, "application/json", "{}".getBytes());
                    else send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(releaseFile));
                    return;
                }
                Object answer = route(ex, method, path, query, raw);
                if (answer instanceof Integer) {
                    send(ex, (Integer) answer, "application/json", "{}".getBytes());
                } else {
                    send(ex, 200, "application/json", Json.write(answer).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 400, "application/json", Json.write(obj("error", String.valueOf(e.getMessage()))).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The answer object, or an Integer HTTP status for an error. */
    @SuppressWarnings("unchecked")
    Object route(HttpExchange ex, String method, String path, Map<String, String> q, byte[] raw) throws Exception {
        String key = method + " " + path;
        switch (key) {
            case "POST /api/device/register": return register(json(raw));
            case "GET /api/device/pairing": return pairing(q.get("hardware_id"), q.get("code"));
            case "GET /api/app/latest":
                return release == null ? obj() : obj("version_code", release.get("version_code"),
                        "url", release.get("url"), "sha256", release.get("sha256"));
            case "POST /admin/assign": return assign(json(raw));
            case "POST /admin/command": return queueCommand(json(raw));
            case "POST /admin/release": return publish(ex, json(raw));
            case "GET /admin/state": return state();
            case "POST /api/device/command-ack": return ack(ex, json(raw));
            default: break;
        }
        if (!method.equals("POST") || !path.startsWith("/api/device/")) return 404;
        Device d = authenticate(ex);
        if (d == null) return 401;
        d.lastSeen = System.currentTimeMillis();
        switch (path) {
            case "/api/device/heartbeat": {
                d.lastHeartbeat = json(raw);
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> c : d.queue) {
                    out.add(obj("id", c.get("id"), "type", c.get("type"), "args", c.get("args")));
                    sent.put((String) c.get("id"), c);
                }
                d.queue.clear();
                return obj("commands", out);
            }
            case "/api/device/logs": {
                Map<String, Object> body = json(raw);
                logs.add(obj("device_id", d.deviceId, "at", body.get("at"), "log", body.get("log")));
                return obj();
            }
            case "/api/device/screenshot":
                screenshots.add(obj("device_id", d.deviceId, "request_id", q.get("request_id"),
                        "content_type", ex.getRequestHeaders().getFirst("Content-Type"), "bytes", (long) raw.length));
                return obj();
            case "/api/device/plays": {
                Object list = json(raw).get("plays");
                long n = 0;
                if (list instanceof List) {
                    for (Object p : (List<?>) list) {
                        if (p instanceof Map) {
                            ((Map<String, Object>) p).put("device_id", d.deviceId);
                            plays.add(p);
                            n++;
                        }
                    }
                }
                return obj("accepted", n);
            }
            default: return 404;
        }
    }

    Object register(Map<String, Object> body) {
        String hw = str(body.get("hardware_id"));
        if (hw == null || hw.isEmpty()) return 400;
        Device d = byHardware.get(hw);
        if (d != null) return credentials(d);
        codes.values().removeIf(c -> hw.equals(c.hardwareId) && c.assigned == null);
        Code c = new Code();
        do {
            c.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        } while (codes.containsKey(c.code));
        c.hardwareId = hw;
        c.issuedAt = System.currentTimeMillis();
        codes.put(c.code, c);
        System.out.println("  pairing code " + c.code + " for hardware " + hw);
        return obj("pairing_code", c.code);
    }

    Object pairing(String hw, String code) {
        Code c = code == null ? null : codes.get(code);
        if (c == null || !c.hardwareId.equals(hw)) return obj("status", "expired");
        if (c.assigned != null) {
            codes.remove(code);
            return credentials(c.assigned);
        }
        if (System.currentTimeMillis() - c.issuedAt > CODE_TTL_MS) {
            codes.remove(code);
            return obj("status", "expired");
        }
        return obj("status", "pending");
    }

    Object assign(Map<String, Object> body) {
        Code c = codes.get(str(body.get("code")));
        if (c == null || c.assigned != null) return 404;
        Device d = new Device();
        d.deviceId = str(body.get("device_id")) != null ? str(body.get("device_id")) : "pantalla-" + (++deviceSeq);
        d.token = str(body.get("token")) != null ? str(body.get("token")) : randomHex(16);
        d.portalUrl = str(body.get("portal_url"));
        d.config = body.get("config");
        d.hardwareId = c.hardwareId;
        Device old = byId.remove(d.deviceId);
        if (old != null) byHardware.remove(old.hardwareId);
        byId.put(d.deviceId, d);
        byHardware.put(d.hardwareId, d);
        c.assigned = d;
        return credentials(d);
    }

    Object queueCommand(Map<String, Object> body) {
        Device d = byId.get(str(body.get("device_id")));
        if (d == null) return 404;
        String id = "cmd-" + (++commandSeq);
        Object args = body.get("args") == null ? obj() : body.get("args");
        d.queue.add(obj("id", id, "type", str(body.get("type")), "args", args, "device_id", d.deviceId));
        return obj("id", id);
    }

    Object publish(HttpExchange ex, Map<String, Object> body) throws Exception {
        Path apk = Path.of(str(body.get("apk")));
        byte[] bytes = Files.readAllBytes(apk);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        releaseFile = apk;
        release = obj("version_code", ((Number) body.get("version_code")).longValue(),
                "url", "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/files/app.apk",
                "sha256", hex.toString(), "apk", apk.toString());
        return release;
    }

    Object ack(HttpExchange ex, Map<String, Object> body) {
        Map<String, Object> c = sent.get(str(body.get("command_id")));
        if (c == null) return 404;
        // With credentials they must be the device's own; without, the command id identifies it.
        if (ex.getRequestHeaders().getFirst("Authorization") != null) {
            Device d = authenticate(ex);
            if (d == null || !d.deviceId.equals(c.get("device_id"))) return 401;
        }
        acks.add(obj("command_id", c.get("id"), "device_id", c.get("device_id"), "type", c.get("type"),
                "ok", body.get("ok"), "detail", body.get("detail")));
        sent.remove(c.get("id"));
        if ("unpair".equals(c.get("type")) && Boolean.TRUE.equals(body.get("ok"))) {
            Device d = byId.remove(c.get("device_id"));
            if (d != null) byHardware.remove(d.hardwareId);
            codes.values().removeIf(x -> x.assigned == d);
            System.out.println("  unpaired " + c.get("device_id") + ": hardware forgotten");
        }
        return obj();
    }

    Device authenticate(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        String token = auth.substring(7).trim();
        String claimed = ex.getRequestHeaders().getFirst("X-Device-Id");
        for (Device d : byId.values()) {
            if (d.token.equals(token)) return claimed == null || claimed.equals(d.deviceId) ? d : null;
        }
        return null;
    }

    Map<String, Object> credentials(Device d) {
        Map<String, Object> m = obj("device_id", d.deviceId, "token", d.token);
        if (d.portalUrl != null) m.put("portal_url", d.portalUrl);
        if (d.config != null) m.put("config", d.config);
        return m;
    }

    Object state() {
        List<Object> devices = new ArrayList<>();
        for (Device d : byId.values()) {
            devices.add(obj("device_id", d.deviceId, "token", d.token, "hardware_id", d.hardwareId,
                    "portal_url", d.portalUrl, "config", d.config, "queued", new ArrayList<>(d.queue),
                    "last_heartbeat", d.lastHeartbeat, "last_seen", d.lastSeen));
        }
        List<Object> codeList = new ArrayList<>();
        for (Code c : codes.values()) {
            codeList.add(obj("code", c.code, "hardware_id", c.hardwareId,
                    "status", c.assigned != null ? "assigned" : System.currentTimeMillis() - c.issuedAt > CODE_TTL_MS ? "expired" : "pending",
                    "device_id", c.assigned == null ? null : c.assigned.deviceId));
        }
        return obj("devices", devices, "codes", codeList, "sent_unacked", new ArrayList<>(sent.values()),
                "acks", acks, "logs", logs, "screenshots_count", (long) screenshots.size(), "screenshots", screenshots,
                "plays", plays, "release", release);
    }

    // ---- helpers ----

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getResponseHeaders().getFirst("Date") == null) {
            ex.getResponseHeaders().set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i);
            String v = i < 0 ? "" : part.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> json(byte[] raw) {
        String s = new String(raw, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return obj();
        Object v = new Json(s).value();
        if (!(v instanceof Map)) throw new IllegalArgumentException("JSON object expected");
        return (Map<String, Object>) v;
    }

    static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Long/Double. */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        void expect(char c) {
            if (s.charAt(i) != c) throw new IllegalArgumentException("expected '" + c + "' at " + i);
            i++;
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Map) {
                sb.append('{');
                Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<?, ?> e = it.next();
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                    if (it.hasNext()) sb.append(',');
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                List<?> l = (List<?>) v;
                for (int k = 0; k < l.size(); k++) {
                    if (k > 0) sb.append(',');
                    write(sb, l.get(k));
                }
                sb.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                String str = v.toString();
                sb.append('"');
                for (int k = 0; k < str.length(); k++) {
                    char c = str.charAt(k);
                    switch (c) {
                        case '"': sb.append("\\\""); break;
                        case '\\': sb.append("\\\\"); break;
                        case '\n': sb.append("\\n"); break;
                        case '\r': sb.append("\\r"); break;
                        case '\t': sb.append("\\t"); break;
                        default:
                            if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                            else sb.append(c);
                    }
                }
                sb.append('"');
            }
        }
    }
}
