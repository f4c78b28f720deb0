// A stand-in, for tests and tries on this machine, of the app's servers that can't be reached here:
// login (center.portal.example), site list, registration and verification (api.service.example),
// the site servers (named by the urls in stubs/data.json), the log upload (upload-server.example),
// the terms page (terms.example) and the store page (play.google.com). It serves every call from its
// own state, computed from what it is sent, over HTTPS with the certificate stubs/stand-in.p12.
// It commands no real door and sends no SMS: a registration's code is printed and served at
// GET /wallpad/{site}/{dong}/{ho}, as the home's wall-pad would show it; door opens are only logged
// (GET /opens); uploaded zips are kept in a temporary folder (GET /uploads); registration requests
// are logged (GET /registrations).
// Run: java -cp <test class path> stubs.StandInServer [<stubs dir> [<hosts file>]] [--watch-stdin]
// It listens on port 443 of the address that the hosts file maps the names to.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    static final char[] PASSWORD = "stand-in".toCharArray();
    static final Pattern APPLY = Pattern.compile("/v2/api/onepass/doors/(\\d+)/apply");
    static final Pattern UPLOAD = Pattern.compile("/event/applogging/upload/([^/]+)/([^/]+)/([^/]+)/([^/]+)");
    static final Pattern WALLPAD = Pattern.compile("/wallpad/([^/]+/[^/]+/[^/]+)");

    final JsonObject data;
    final Path uploadDir;
    final SecureRandom random = new SecureRandom();
    final Map<String, JsonObject> transactions = new HashMap<>(); // transaction -> device, site, identifier, alias, code, expires
    final Map<String, String> wallpad = new HashMap<>();          // "site/dong/ho" -> code shown
    final Map<String, JsonObject> devices = new HashMap<>();      // Authorization -> site, identifier, alias
    final Map<String, JsonObject> tokens = new HashMap<>();       // access-token -> site, identifier, alias, expires
    final JsonArray opens = new JsonArray();
    final JsonArray registrations = new JsonArray();              // every registration request: device, body
    final JsonArray uploads = new JsonArray();

    StandInServer(JsonObject data, Path uploadDir) {
        this.data = data;
        this.uploadDir = uploadDir;
    }

    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    record Reply(int status, String type, byte[] body) {
    }

    void handle(HttpExchange x) throws IOException {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        URI uri = x.getRequestURI(); // a target "//v3/…" parses as authority "v3": take its whole text
        String path = (uri.getScheme() == null ? uri.getRawSchemeSpecificPart().replaceFirst("\\?.*", "") : uri.getRawPath())
                .replaceAll("/{2,}", "/");
        Reply r;
        try {
            r = route(x.getRequestMethod(), host, path, query(x.getRequestURI().getRawQuery()),
                    x.getRequestHeaders(), x.getRequestBody().readAllBytes());
        } catch (Fail f) {
            r = error(f.status, f.getMessage());
        } catch (RuntimeException e) { // e.g. a body that is not JSON
            r = error(400, "요청을 읽을 수 없습니다: " + e.getMessage());
        }
        System.out.println(x.getRequestMethod() + " " + host + path + " -> " + r.status);
        x.getResponseHeaders().set("Content-Type", r.type);
        x.sendResponseHeaders(r.status, r.body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(r.body);
        }
    }

    synchronized Reply route(String m, String host, String path, Map<String, String> q, Headers h, byte[] body) {
        Matcher w = WALLPAD.matcher(path);
        if (w.matches()) { // the stand-in's own paths, on every name
            need("GET", m);
            String code = wallpad.get(w.group(1));
            if (code == null) throw new Fail(404, "월패드에 표시된 코드가 없습니다.");
            return json(200, obj("code", code));
        } else if (path.equals("/opens") || path.equals("/uploads") || path.equals("/registrations")) {
            need("GET", m);
            return json(200, path.equals("/opens") ? opens : path.equals("/uploads") ? uploads : registrations);
        }
        JsonObject site = siteWhere("url", "https://" + host);
        if (host.equals("center.portal.example") && path.equals("/v3/auth/login")) {
            need("POST", m);
            return login(device(h));
        } else if (host.equals("api.service.example") && path.equals("/v3/auth/valley")) {
            need("GET", m);
            JsonArray list = new JsonArray();
            for (JsonElement s : data.getAsJsonArray("sites")) {
                JsonObject o = new JsonObject();
                for (String k : new String[]{"address", "code", "location", "name", "url", "vendor"})
                    o.add(k, s.getAsJsonObject().get(k));
                list.add(o);
            }
            return json(200, list);
        } else if (host.equals("api.service.example") && path.equals("/v3/auth/registration")) {
            need("POST", m);
            return register(device(h), JsonParser.parseString(utf8(body)).getAsJsonObject());
        } else if (host.equals("api.service.example") && path.equals("/v3/auth/verify")) {
            need("POST", m);
            return verify(device(h), JsonParser.parseString(utf8(body)).getAsJsonObject());
        } else if (host.equals("upload-server.example") && UPLOAD.matcher(path).matches()) {
            need("POST", m);
            return upload(UPLOAD.matcher(path), h.getFirst("Content-Type"), body);
        } else if (host.equals("terms.example") && path.equals("/terms")) {
            need("GET", m);
            return terms(q.get("term"));
        } else if (host.equals("play.google.com") && path.equals("/store/apps/details")) {
            need("GET", m);
            return store(q.get("id"));
        } else if (site != null && path.startsWith("/v2/api/")) {
            return siteCall(site, m, path, h.getFirst("access-token"), utf8(body));
        }
        throw new Fail(404, "없는 경로입니다: " + host + path);
    }

    Reply register(String device, JsonObject b) {
        registrations.add(obj("device", device, "body", b.toString()));
        String code = str(b, "site"), identifier = str(b, "identifier"), alias = str(b, "alias");
        JsonObject site = siteWhere("code", code);
        if (site == null) throw new Fail(404, "단지를 찾을 수 없습니다.");
        if (!site.getAsJsonObject("homes").has(identifier)) throw new Fail(404, "단지에 없는 세대입니다.");
        int minutes = data.get("transaction_min").getAsInt();
        String transaction = UUID.randomUUID().toString(), password = String.format("%06d", random.nextInt(1_000_000));
        JsonObject t = obj("device", device, "site", code, "identifier", identifier, "alias", alias, "code", password);
        t.addProperty("expires", System.currentTimeMillis() + minutes * 60_000L);
        transactions.put(transaction, t);
        wallpad.put(code + "/" + identifier, password);
        System.out.println("wall-pad of " + code + " " + identifier + " shows code " + password);
        JsonObject reply = obj("transaction", transaction);
        reply.addProperty("expired-min", minutes);
        return json(200, reply);
    }

    Reply verify(String device, JsonObject b) {
        String transaction = str(b, "transaction");
        JsonObject t = transactions.get(transaction);
        if (t == null || !t.get("device").getAsString().equals(device)) throw new Fail(404, "등록 요청을 찾을 수 없습니다.");
        if (t.get("expires").getAsLong() < System.currentTimeMillis()) {
            transactions.remove(transaction);
            throw new Fail(410, "인증 시간이 지났습니다. 다시 등록해 주세요.");
        }
        if (!t.get("code").getAsString().equals(str(b, "password"))) throw new Fail(400, "인증코드가 일치하지 않습니다.");
        transactions.remove(transaction);
        devices.put(device, obj("site", t.get("site").getAsString(), "identifier", t.get("identifier").getAsString(),
                "alias", t.get("alias").getAsString()));
        return json(200, obj("result", "ok"));
    }

    Reply login(String device) {
        JsonObject d = devices.get(device);
        if (d == null) throw new Fail(401, "장치 정보가 없습니다.");
        JsonObject site = siteWhere("code", d.get("site").getAsString());
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        int minutes = data.get("expired_min").getAsInt();
        JsonObject t = d.deepCopy();
        t.addProperty("expires", System.currentTimeMillis() + minutes * 60_000L);
        tokens.put(token, t);
        JsonObject reply = obj("site", d.get("site").getAsString(), "site_name", site.get("name").getAsString(),
                "url", site.get("url").getAsString(), "identifier", d.get("identifier").getAsString(),
                "alias", d.get("alias").getAsString(), "access-token", token);
        reply.addProperty("expired-min", minutes);
        return json(200, reply);
    }

    Reply siteCall(JsonObject site, String m, String path, String token, String body) {
        JsonObject t = token == null ? null : tokens.get(token);
        if (t == null || t.get("expires").getAsLong() < System.currentTimeMillis()
                || !t.get("site").getAsString().equals(site.get("code").getAsString()))
            throw new Fail(401, "유효하지 않은 토큰입니다.");
        String identifier = t.get("identifier").getAsString();
        Matcher apply = APPLY.matcher(path);
        if (path.equals("/v2/api/onepass/doors")) {
            need("GET", m);
            JsonArray doors = new JsonArray();
            for (JsonElement door : site.getAsJsonArray("doors"))
                if (door.getAsJsonObject().get("dong_code").getAsString().equals(identifier.split("/")[0])) doors.add(door);
            return json(200, doors);
        } else if (path.equals("/v2/api/onepass/parkinfo")) {
            need("GET", m);
            return json(200, site.getAsJsonObject("homes").getAsJsonObject(identifier).get("parking"));
        } else if (path.equals("/v2/api/refs/site")) {
            need("GET", m);
            JsonObject reply = new JsonObject();
            reply.add("site_lat", site.get("lat"));
            reply.add("site_lng", site.get("lng"));
            reply.addProperty("site_special_func", site.get("site_special_func").toString());
            return json(200, reply);
        } else if (apply.matches()) {
            need("POST", m);
            JsonObject door = null;
            for (JsonElement d : site.getAsJsonArray("doors"))
                if (d.getAsJsonObject().get("id").getAsString().equals(apply.group(1))) door = d.getAsJsonObject();
            if (door == null) throw new Fail(404, "이 단지에 없는 출입문입니다.");
            JsonObject b = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            JsonObject open = obj("time", Instant.now().toString(), "site", site.get("code").getAsString(),
                    "lobby_name", door.get("lobby_name").getAsString(), "identifier", identifier,
                    "alias", b.has("alias") ? b.get("alias").getAsString() : t.get("alias").getAsString());
            open.add("door", door.get("id"));
            open.addProperty("with_body", !body.isEmpty());
            opens.add(open);
            System.out.println("door " + door.get("id") + " (" + door.get("lobby_name").getAsString() + ") opened for " + identifier);
            return json(200, obj("result", "ok"));
        }
        throw new Fail(404, "없는 경로입니다: " + path);
    }

    Reply upload(Matcher u, String contentType, byte[] body) {
        u.matches();
        String vendor = u.group(1), site = u.group(2), dong = u.group(3), ho = u.group(4);
        if (!vendor.equals(data.get("upload_vendor").getAsString())) throw new Fail(400, "vendor가 맞지 않습니다.");
        if (siteWhere("code", site) == null) throw new Fail(404, "단지를 찾을 수 없습니다.");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!bm.find()) throw new Fail(400, "multipart 요청이 아닙니다.");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(bm.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !Pattern.compile("[; ]name=\"?logFile(\"|;|\\s|$)").matcher(part.substring(0, end)).find()) continue;
            Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, end));
            String filename = fm.find() ? new String(fm.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : "log.zip";
            byte[] zip = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (zip.length < 4 || zip[0] != 'P' || zip[1] != 'K') throw new Fail(400, "zip 파일이 아닙니다.");
            JsonArray entries = new JsonArray();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (var e = in.getNextEntry(); e != null; e = in.getNextEntry()) entries.add(e.getName());
                Path file = uploadDir.resolve(uploads.size() + "-" + Paths.get(filename).getFileName());
                Files.write(file, zip);
                file.toFile().deleteOnExit();
                JsonObject record = obj("vendor", vendor, "site", site, "dong", dong, "ho", ho, "filename", filename, "file", file.toString());
                record.addProperty("size", zip.length);
                record.add("entries", entries);
                uploads.add(record);
            } catch (IOException e) {
                throw new Fail(500, "저장하지 못했습니다: " + e.getMessage());
            }
            return json(200, obj("result", "ok"));
        }
        throw new Fail(400, "logFile 파트가 없습니다.");
    }

    Reply terms(String term) {
        JsonObject t = term == null || !data.getAsJsonObject("terms").has(term) ? null : data.getAsJsonObject("terms").getAsJsonObject(term);
        if (t == null) throw new Fail(404, "없는 약관입니다.");
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(t.get("title").getAsString()).append("</title></head><body><h1>").append(t.get("title").getAsString()).append("</h1>");
        for (JsonElement p : t.getAsJsonArray("paragraphs")) page.append("<p>").append(p.getAsString()).append("</p>");
        return new Reply(200, "text/html; charset=utf-8", utf8(page.append("</body></html>").toString()));
    }

    // Each row's value sits in two nested .htlgb elements, as on the store's page, so the seventh
    // .htlgb is the value of the fourth row: the current version.
    Reply store(String id) {
        JsonObject app = id == null || !data.getAsJsonObject("store").has(id) ? null : data.getAsJsonObject("store").getAsJsonObject(id);
        if (app == null) throw new Fail(404, "앱을 찾을 수 없습니다.");
        String[][] rows = {{"updated", "업데이트 날짜"}, {"size", "크기"}, {"installs", "설치 수"}, {"version", "현재 버전"}, {"android", "필요한 Android 버전"}};
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(id).append("</title></head><body><div class=\"IxB2fe\">");
        for (String[] row : rows)
            page.append("<div class=\"hAyfc\"><div class=\"BgcNfc\">").append(row[1]).append("</div><span class=\"htlgb\"><div class=\"IQ1z0d\"><span class=\"htlgb\">")
                    .append(app.get(row[0]).getAsString()).append("</span></div></span></div>");
        return new Reply(200, "text/html; charset=utf-8", utf8(page.append("</div></body></html>").toString()));
    }

    JsonObject siteWhere(String key, String value) {
        for (JsonElement s : data.getAsJsonArray("sites"))
            if (s.getAsJsonObject().get(key).getAsString().equals(value)) return s.getAsJsonObject();
        return null;
    }

    static String device(Headers h) {
        String device = h.getFirst("Authorization");
        if (device == null || device.isEmpty()) throw new Fail(401, "기기 식별값이 없습니다.");
        return device;
    }

    static void need(String method, String m) {
        if (!method.equals(m)) throw new Fail(405, m + " 요청은 받지 않습니다.");
    }

    static String str(JsonObject b, String key) {
        if (!b.has(key) || b.get(key).isJsonNull() || b.get(key).getAsString().isEmpty()) throw new Fail(400, key + " 값이 없습니다.");
        return b.get(key).getAsString();
    }

    static JsonObject obj(String... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.addProperty(keyValues[i], keyValues[i + 1]);
        return o;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        return q;
    }

    static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", utf8(new Gson().toJson(body)));
    }

    static Reply error(int status, String msg) {
        JsonObject err = new JsonObject();
        err.add("err", obj("msg", msg));
        return json(status, err);
    }

    static String utf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args.length > 0 && !args[0].startsWith("--") ? args[0] : "stubs");
        Path hosts = args.length > 1 && !args[1].startsWith("--") ? Paths.get(args[1]) : dir.resolve("hosts");
        String address = Files.readAllLines(hosts).stream().map(l -> l.replaceFirst("#.*", "").trim())
                .filter(l -> !l.isEmpty()).findFirst().orElseThrow().split("\\s+")[0];
        StandInServer stub = new StandInServer(JsonParser.parseString(Files.readString(dir.resolve("data.json"))).getAsJsonObject(),
                Files.createTempDirectory("stand-in-uploads"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("stand-in.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        stub.uploadDir.toFile().deleteOnExit();
        System.out.println("stand-in ready on " + address + ":443, uploads kept in " + stub.uploadDir);
        if (Arrays.asList(args).contains("--watch-stdin")) { // started by StandIn: end with the parent
            while (System.in.read() >= 0) {
            }
            System.exit(0);
        }
    }
}
