// Test-side handle of the stand-in server (StandInServer): it starts the stand-in once per JVM as its
// own process (one started inside the Robolectric sandbox resets its TLS connections), stops it at
// JVM exit, and reads the stand-in's own paths: the wall-pad codes, the door-open log and the uploads.
// The JVM must resolve the fixed names through the hosts file and trust stubs/stand-in.p12 (the
// surefire argLine in pom.xml sets both).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StandIn {
    private StandIn() {
    }

    /**
     * Starts the stand-in (stubs/ of the working directory, the hosts file of jdk.net.hosts.file)
     * unless this JVM already did, and returns once it listens. Its output goes to target/stand-in.log.
     */
    public static void start() {
        // Robolectric may load this class once per sandbox: the lock and the mark are JVM-wide.
        synchronized ("stubs.StandIn".intern()) {
            if (System.getProperty("stubs.pid") != null) return;
            File log = new File("target/stand-in.log");
            try {
                log.getParentFile().mkdirs();
                Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                        System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                        StandInServer.class.getName(), new File("stubs").getAbsolutePath(),
                        System.getProperty("jdk.net.hosts.file", "stubs/hosts"), "--watch-stdin")
                        .redirectErrorStream(true).redirectOutput(log).start();
                Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                for (long end = System.currentTimeMillis() + 30_000; ; Thread.sleep(100)) {
                    String out = Files.readString(log.toPath());
                    if (out.contains("stand-in ready")) break;
                    if (!p.isAlive() || System.currentTimeMillis() > end)
                        throw new IllegalStateException("stand-in did not start:\n" + out);
                }
                System.setProperty("stubs.pid", String.valueOf(p.pid()));
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The code that the home's wall-pad shows for its last registration, e.g. ("11010001", "101", "1203"). */
    public static String wallpadCode(String site, String dong, String ho) {
        return get("/wallpad/" + site + "/" + dong + "/" + ho).getAsJsonObject().get("code").getAsString();
    }

    /** Every door open so far: {time, site, door, lobby_name, identifier, alias, with_body}. */
    public static JsonArray opens() {
        return get("/opens").getAsJsonArray();
    }

    /** Every upload so far: {vendor, site, dong, ho, filename, file, size, entries}. */
    public static JsonArray uploads() {
        return get("/uploads").getAsJsonArray();
    }

    /** Every registration request so far: {device, body}. */
    public static JsonArray registrations() {
        return get("/registrations").getAsJsonArray();
    }

    private static JsonElement get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://api.service.example" + path).openConnection();
            try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (c.getResponseCode() != 200) throw new IllegalStateException(path + ": " + body);
                return JsonParser.parseString(body);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
