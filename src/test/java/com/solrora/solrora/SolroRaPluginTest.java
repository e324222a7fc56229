/*
 * Runs SolroRaPlugin against a loopback HTTP store. Each test points the plugin at the store
 * through the solrora.api property and writes data/solrora/config.json beside a jar path in a
 * temporary directory. It then constructs the plugin and waits for its SolroRa log messages. Polls
 * run by calling the private tick method directly. Their effects are read from standard output,
 * where the command manager and store stubs print, and from data/solrora/response.json.
 */
package com.solrora.solrora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.LogCapture.stdout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.solrora.api.StoreApiServer;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testsupport.LogCapture;

class SolroRaPluginTest {

    /**
     * The key splits on dots into server id, private key and public key; StoreApiServer takes the
     * id after the first 's', so "s1234" gives the path /v1/store/server/1234/commands checked
     * below.
     */
    private static final String KEY = "s1234.secret.public";

    /**
     * JUnit injects a fresh directory for each test, so every test starts with no config and no
     * response.json.
     */
    @TempDir
    Path dir;

    private SolroRaPlugin start() {
        return new SolroRaPlugin(new JavaPluginInit(dir.resolve("plugins.jar")));
    }

    /** Runs one tick, as the plug-in's scheduler does. */
    private static void tick(SolroRaPlugin plugin) throws Exception {
        // tick is private, so it is looked up and opened by reflection; calling it directly avoids
        // waiting out the one-minute request interval.
        Method tick = SolroRaPlugin.class.getDeclaredMethod("tick");
        tick.setAccessible(true);
        tick.invoke(plugin);
    }

    private static void pointAt(HttpServer api) {
        // The property is global to the JVM and is never cleared, so each test that contacts a
        // server sets it again before starting the plugin.
        System.setProperty("solrora.api", "http://127.0.0.1:" + api.getAddress().getPort());
    }

    private void writeConfig(String json) throws Exception {
        // On a fresh temporary directory the folder does not exist yet, and writeString would fail
        // without it.
        Files.createDirectories(dir.resolve("data/solrora"));
        Files.writeString(dir.resolve("data/solrora/config.json"), json);
    }

    @Test
    void firstStartWritesDefaultConfigBesideTheJarAndRejectsItsKey() throws Exception {
        try (LogCapture log = new LogCapture("SolroRa")) {
            start();
            // The config is read only after this message appears, so the test relies on the
            // default file being written before the key check logs.
            log.await("Invalid SolroRa key format");
        }
        JsonObject config = JsonParser.parseString(Files.readString(dir.resolve("data/solrora/config.json"))).getAsJsonObject();
        assertEquals("YOUR_SECRET_KEY", config.get("key").getAsString());
        assertEquals(1, config.get("request_interval_minutes").getAsInt());
    }

    @Test
    void emptyConfigLeavesThePluginDisabled() throws Exception {
        writeConfig("");
        try (LogCapture log = new LogCapture("SolroRa")) {
            start();
            // A fixed sleep, not await, so that any message logged shortly after the failure also
            // lands in the list and breaks the exact match.
            Thread.sleep(500);
            assertEquals(List.of("Failed to load config. Plugin disabled."), log.messages());
        }
    }

    @Test
    void wrongKeyGivesTheApiKeyError() throws Exception {
        // Port 0 lets the system pick a free port, and pointAt reads the chosen one back from the
        // server.
        HttpServer store = StoreApiServer.start(0, KEY, Path.of("stubs/payments.json"));
        try (LogCapture log = new LogCapture("SolroRa")) {
            pointAt(store);
            writeConfig("{\"key\": \"s1234.wrong.public\", \"request_interval_minutes\": 1}");
            start();
            // Server id 1234 still matches the path, but the token is an HMAC keyed with the wrong
            // private part, so the store answers 403.
            log.await("Please check that your API key is valid");
        } finally {
            // Stopping in finally frees the port and the server thread even when an assertion
            // fails.
            store.stop(0);
        }
    }

    @Test
    void runsPaidCommandsOnceAndReportsThem() throws Exception {
        HttpServer store = StoreApiServer.start(0, KEY, Path.of("stubs/payments.json"));
        UUID steve = UUID.randomUUID();
        // Universe is a static singleton, so Steve stays online for the rest of the JVM.
        Universe.get().getPlayers().add(new PlayerRef("Steve", steve));
        try (LogCapture log = new LogCapture("SolroRa")) {
            pointAt(store);
            writeConfig("{\"key\": \"" + KEY + "\", \"request_interval_minutes\": 1}");
            SolroRaPlugin plugin = start();
            log.await("is now connected!");
            // The state file is written only by a tick, not by connecting.
            assertFalse(Files.exists(dir.resolve("data/solrora/response.json")));

            // System.out is swapped globally, so the store's own "Store: POST ..." line is
            // captured only if the POST finishes before tick returns.
            String output = stdout(() -> tick(plugin));
            assertTrue(output.contains("ran: give Steve Diamond_Sword"), output);
            assertTrue(output.contains("ran: rank set " + steve + " vip"), output);
            // hytale_username is blank, so username names the player
            assertTrue(output.contains("ran: eco give Alex 100"), output);
            // Alex is offline, and {item} is no known placeholder
            assertFalse(output.contains("ran: kit"), output);
            assertFalse(output.contains("ran: broadcast"), output);
            assertTrue(output.contains("POST /v1/store/server/1234/commands"), output);

            JsonObject state = JsonParser.parseString(Files.readString(dir.resolve("data/solrora/response.json"))).getAsJsonObject();
            assertFalse(state.has("1001"));
            assertEquals(JsonParser.parseString("{\"3\": \"Executed\", \"4\": \"Not Executed\", \"5\": \"Not Executed\"}"),
                    state.getAsJsonObject("1002").get("cmds"));

            // The stub's GET still lists payment 1002, because commands 4 and 5 were reported Not
            // Executed; this checks that command 3 is not run again and that the other two stay
            // unrun.
            assertFalse(stdout(() -> tick(plugin)).contains("ran:"));
        } finally {
            store.stop(0);
        }
    }

    @Test
    void executedCommandIsNotRunAgainButReportedAgainWhenThePostFailed() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<>();
        // This server answers every path with no authorization check, so only the plugin's own key
        // format check matters here.
        HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        api.createContext("/", exchange -> {
            boolean get = exchange.getRequestMethod().equals("GET");
            if (!get) posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A GET always returns the same payment 7; a POST is recorded and refused with 500 and
            // a two-line body, which the expected log shows joined by a space.
            byte[] body = (get ? "[{\"id\": \"7\", \"username\": \"Steve\", \"cmds\": [{\"id\": 1, \"str\": \"say paid\"}]}]"
                    : "down\nfor maintenance").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(get ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
        try (LogCapture log = new LogCapture("SolroRa")) {
            pointAt(api);
            writeConfig("{\"key\": \"" + KEY + "\", \"request_interval_minutes\": 1}");
            SolroRaPlugin plugin = start();
            log.await("is now connected!");

            assertTrue(stdout(() -> tick(plugin)).contains("ran: say paid"));
            log.await("SolroRa POST failed with status 500: down for maintenance");
            // The GET still offers "say paid", so only the plugin's own record keeps it from
            // running twice; the second tick posts again, giving two recorded bodies.
            assertFalse(stdout(() -> tick(plugin)).contains("ran:"));
            assertEquals(2, posts.size());
            assertEquals(JsonParser.parseString("{\"1\": \"Executed\"}"),
                    JsonParser.parseString(posts.get(1)).getAsJsonObject().getAsJsonObject("7").get("cmds"));
        } finally {
            api.stop(0);
        }
    }
}
