/*
 * Polls a remote store API on a fixed interval for paid orders, runs their commands on the Hytale
 * server and reports which ones ran. The constructor loads the JSON config and schedules tick on
 * one daemon thread. Each tick signs a GET with an HMAC token, parses pending payments, fills
 * placeholders from online players, executes runnable commands and POSTs their statuses. A local
 * state file saves every status before the POST, so a command marked Executed never runs twice.
 * The first successful GET only confirms the connection.
 */
package com.solrora.solrora;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SolroRaPlugin extends JavaPlugin {

    /**
     * Both files resolve inside pluginDataDir; the state file maps each payment id to the last
     * known status of each of its command ids.
     */
    private static final String CONFIG_FILE = "config.json";
    private static final String STATE_FILE  = "response.json";

    private final HytaleLogger logger;
    private final ScheduledExecutorService scheduler;
    private final HttpClient http;
    private final Gson gson;

    /**
     * Set once in the constructor; it stays null when loading fails, and in that case no tick is
     * ever scheduled.
     */
    private Config config;
    /**
     * Volatile because the shutdown hook writes it from another thread while the poller thread
     * reads it at the start of each run.
     */
    private volatile boolean running = true;
    /**
     * Decides whether a non-200 GET is logged as a warning or as the API key error, and makes the
     * first 200 response a connection check that handles no commands.
     */
    private volatile boolean firstRequestSuccess = false;

    public SolroRaPlugin(JavaPluginInit init) {
        super(init);

        this.logger = HytaleLogger.get("SolroRa");
        // A single daemon thread means ticks never overlap and this thread alone does not keep the
        // JVM alive; a slow tick delays the next fixed-rate run instead of running beside it.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "SolroRa-Poller");
            t.setDaemon(true);
            return t;
        });

        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();

        // Pretty printing shapes everything this Gson writes: the config file, the state file and
        // the POST body.
        this.gson = new GsonBuilder().setPrettyPrinting().create();

        // Try to reduce Hytale command logging to avoid console noise
        try {
            // These are java.util.logging logger names, so the levels apply to records under those
            // names and to child loggers that inherit them.
            Logger cmdLogger = Logger.getLogger("com.hypixel.hytale.server.core.command");
            cmdLogger.setLevel(Level.SEVERE); // Only show SEVERE (hide INFO/WARNING)

            // Try to hide CommandManager specific logs
            Logger cmdManagerLogger = Logger.getLogger("com.hypixel.hytale.server.core.command.system.CommandManager");
            cmdManagerLogger.setLevel(Level.OFF); // Completely disable
        } catch (Exception e) {
            // Ignore if we can't modify logger
        }

        try {
            this.config = loadOrCreateConfig();
        } catch (Exception e) {
            // Returning here skips both the scheduling and the shutdown hook, so an empty or
            // unreadable config leaves the plugin without any polling.
            logger.at(Level.SEVERE).withCause(e).log("Failed to load config. Plugin disabled.");
            this.running = false;
            return;
        }

        logger.at(Level.INFO).log("Loaded!");

        // Minutes become seconds: an interval of 1 gives a 60 s period. loadOrCreateConfig has
        // already raised non-positive values to 1, so the period is never zero.
        long periodSec = config.request_interval_minutes * 60L;

        // The first run starts immediately and then every periodSec. Catching Throwable matters
        // because a scheduled task that throws is suppressed for all later runs, so one failed
        // tick would end polling.
        scheduler.scheduleAtFixedRate(() -> {
            if (!running) return;
            try {
                tick();
            } catch (Throwable t) {
                logger.at(Level.SEVERE).withCause(t).log("SolroRa tick failed");
            }
        }, 0L, periodSec, TimeUnit.SECONDS);

        // On JVM shutdown the flag stops runs that have not yet begun, and shutdownNow interrupts
        // the poller, so a blocking HTTP send or command wait exits through its
        // InterruptedException handler.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            running = false;
            scheduler.shutdownNow();
        }));
    }

    @Override
    protected void shutdown() {
        running = false;
        scheduler.shutdownNow();
    }

    /**
     * Get players currently on server using Hytale's Universe API
     * Returns a map of username (lowercase) -> UUID
     */
    private Map<String, UUID> getOnlinePlayersMap() {
        // Keys are lower-cased so lookups ignore case; if two online names differ only by case,
        // the later one wins. If iteration throws, the entries collected so far are still
        // returned.
        Map<String, UUID> result = new HashMap<>();
        try {
            for (PlayerRef player : Universe.get().getPlayers()) {
                if (player == null || player.getUsername() == null) {
                    continue;
                }
                String username = player.getUsername().toLowerCase();
                UUID uuid = player.getUuid();
                result.put(username, uuid);
            }
        } catch (Exception e) {
            logger.at(Level.WARNING).withCause(e).log("Failed to get online players from Universe");
        }
        return result;
    }

    /**
     * Check if a player is currently online and return their UUID.
     * Returns null if player is not online or username is invalid.
     */
    private UUID getPlayerUuidIfOnline(String username, Map<String, UUID> onlinePlayersMap) {
        // A blank name gives null, the same result as an offline player, so callers treat both
        // alike.
        if (username == null || username.isBlank()) {
            return null;
        }
        return onlinePlayersMap.get(username.toLowerCase());
    }

    /**
     * IO and interruption failures end the tick with a log line; any other exception propagates to
     * the Throwable catch in the scheduled lambda.
     */
    private void tick() {
        try {
            tickInternal();
        } catch (IOException e) {
            logger.at(Level.SEVERE).withCause(e).log("SolroRa IO error");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.at(Level.SEVERE).withCause(e).log("SolroRa was interrupted");
        }
    }

    private void tickInternal() throws IOException, InterruptedException {
        // Format key is: ServerId.PrivateKey.PublicKey
        String[] parts = config.key.split("\\.");
        if (parts.length != 3) {
            logger.at(Level.SEVERE).log("Invalid SolroRa key format. Please set a valid SolroRa API Key.");
            return;
        }

        // The full id, not the shortened serverId below, goes into the signed message.
        String serverIdFull = parts[0];
        String privateKey   = parts[1];
        String publicKey    = parts[2];

        // Auth time is Unix seconds (millis with the last 3 digits dropped)
        String timestamp = String.valueOf(unixSeconds());

        // Token: Base64(HMAC_SHA256_HEX(privateKey as ASCII, message))
        // message = (serverId + publicKey + timestamp) in ASCII
        String token = generateSolroRaToken(serverIdFull, privateKey, publicKey, timestamp);
        // The token signs this exact timestamp, and the same value is sent as the time query
        // parameter of the GET.
        String authHeader = "Bearer SERVER_KEY:" + token;

        // Build GET URL using the part after the first "s" of the server id
        String serverId = serverIdFull;
        // split with limit 2 cuts only at the first 's': "s123" gives ["", "123"] and serverId
        // "123", "12s34s5" gives "34s5", and an id without 's' is used whole.
        if (serverIdFull.contains("s")) {
            String[] serverIdParts = serverIdFull.split("s", 2);
            serverId = serverIdParts[serverIdParts.length - 1];
        }
        // Loaded before the request so each payment's earlier command statuses are at hand while
        // the update is built.
        Map<String, StoredStatePayment> localState = loadState();

        // Get currently online players using Hytale API
        Map<String, UUID> onlinePlayersMap = getOnlinePlayersMap();

        // Scheme, host and port of the store API; -Dsolrora.api=http://127.0.0.1:8089 points it elsewhere.
        String api = System.getProperty("solrora.api", "https://api.solrora.com");
        String getUrl = api + "/v1/store/server/" + serverId + "/commands?time=" + timestamp;

        HttpRequest getReq = HttpRequest.newBuilder()
                .uri(URI.create(getUrl))
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", authHeader)
                .GET()
                .build();

        HttpResponse<String> getRes;
        try {
            getRes = http.send(getReq, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            logger.at(Level.SEVERE).withCause(e).log("SolroRa GET request failed with IOException");
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.at(Level.SEVERE).withCause(e).log("SolroRa GET request was interrupted");
            return;
        }

        String responseBody = getRes.body();
        
        // A 403, or any failure before the first success, always produces the API key message.
        if (getRes.statusCode() != 200) {
            // After a successful connection, non-403 failures are logged as warnings;
            // before that, or on 403 (invalid key), an API key error is shown
            if (firstRequestSuccess && getRes.statusCode() != 403) {
                logger.at(Level.WARNING).log("SolroRa GET failed with status " + getRes.statusCode() + ": " + safeBody(responseBody));
            } else {
                logger.at(Level.SEVERE).log(
                    "\u001B[31mFailed to connect to SolroRa! Please check that your API key is valid.\u001B[0m"
                );
            }
            return;
        }

        // The first successful request only confirms the connection; pending commands are handled on the next tick
        if (!firstRequestSuccess) {
            firstRequestSuccess = true;
            logger.at(Level.INFO).log("\u001B[32mTip4Serv is now connected!\u001B[0m");
            return;
        }

        // An empty JSON array is caught here as text to skip parsing; other empty results are
        // caught by the null/empty check after parsing.
        if (responseBody == null || responseBody.isBlank() || responseBody.trim().equals("[]")) {
            // nothing pending
            return;
        }

        Type listType = new TypeToken<List<Payment>>() {}.getType();
        List<Payment> pending;
        try {
            // Gson fills fields by name: absent string and list fields stay null, and a missing
            // command id becomes 0.
            pending = gson.fromJson(responseBody, listType);
        } catch (Exception e) {
            logger.at(Level.WARNING).withCause(e).log("Failed to parse pending commands JSON: " + safeBody(responseBody));
            return;
        }

        if (pending == null || pending.isEmpty()) {
            return;
        }

        // Build update payload: {"payId":{"action":"add","cmds":{"9879":"Executed"}}, ...}
        Map<String, UpdatePayment> update = new LinkedHashMap<>();
        boolean somethingToPost = false;

        for (Payment p : pending) {
            // Payments without an id or command list are left out of the update, so they are
            // neither stored nor reported.
            if (p == null || p.id == null || p.cmds == null) continue;

            UpdatePayment up = new UpdatePayment();
            up.action = p.action;
            up.cmds = new LinkedHashMap<>();

            // prev state if we already saw this payment
            StoredStatePayment stored = localState.get(p.id);

            // The UUID is only needed for "Must be online" commands or {hytale_uuid} placeholders
            String pseudo = firstNonBlank(p.hytale_username, p.username);
            // pseudo prefers hytale_username and uses username when the former is null or blank.
            // hytaleUuid stays null unless a command needs it and that player is online.
            UUID hytaleUuid = null;
            
            // Check if any command needs the player to be online or uses {hytale_uuid}
            boolean needsOnlineCheck = false;
            // Stops at the first command that needs a UUID. Commands with null text are skipped
            // even if marked Must be online; such commands are never executed in the loop below
            // either.
            for (PaymentCmd c : p.cmds) {
                if (c == null || c.str == null) continue;
                if ("Must be online".equalsIgnoreCase(c.state)) {
                    needsOnlineCheck = true;
                }
                if (c.str.contains("{hytale_uuid}")) {
                    needsOnlineCheck = true;
                }
                if (needsOnlineCheck) break;
            }
            
            // Only check if player is online if we actually need to
            if (needsOnlineCheck && pseudo != null) {
                hytaleUuid = getPlayerUuidIfOnline(pseudo, onlinePlayersMap);
            }

            for (PaymentCmd c : p.cmds) {
                if (c == null) continue;
                String cmdStr = c.str;
                // Int ids become string map keys, so two commands sharing an id share one status
                // entry, and the later write wins.
                String cmdId = String.valueOf(c.id);

                // skip already executed
                String result = "Not Executed";
                // A locally recorded Executed status is resent without running the command again.
                // The store still lists it, so it triggers the POST too.
                if (stored != null && stored.cmds != null && "Executed".equalsIgnoreCase(stored.cmds.get(cmdId))) {
                    // keep it Executed in update map
                    result = "Executed";
                    up.cmds.put(cmdId, result); // Resend executed status to SolroRa
                    somethingToPost = true;
                    continue;
                }

                // cleared when the command can't be run yet
                boolean shouldRun = true;

                // "Must be online" logic (using our cached resolve)
                if ("Must be online".equalsIgnoreCase(c.state)) {
                    // An offline player leaves the command non-Executed locally, so it is
                    // reconsidered on later ticks whenever the API still returns it.
                    if (hytaleUuid == null) {
                        // If player is offline, skip this command for now
                        result = "Not Executed";
                        up.cmds.put(cmdId, result); // Explicitly indicate not executed
                        continue;
                    }
                }

                // Placeholder replacement
                if (cmdStr != null && cmdStr.contains("{hytale_uuid}")) {
                    if (hytaleUuid == null) {
                        shouldRun = false;
                    } else {
                        cmdStr = cmdStr.replace("{hytale_uuid}", hytaleUuid.toString());
                    }
                }
                if (cmdStr != null && cmdStr.contains("{hytale_username}")) {
                    // The name must be a single token with no whitespace or control characters, so
                    // it cannot add command arguments: "Steve" is substituted, but "Ste ve" blocks
                    // the command.
                    if (pseudo == null || !isSingleCommandArgument(pseudo)) {
                        shouldRun = false;
                    } else {
                        cmdStr = cmdStr.replace("{hytale_username}", pseudo);
                    }
                }

                // If still has placeholders we don't handle: do NOT execute, do NOT mark executed
                if (shouldRun && cmdStr != null && cmdStr.contains("{")) {
                    // Any '{' left after substitution blocks the run, including unknown
                    // placeholders and literal braces: "give {hytale_username} {item}" becomes
                    // "give Steve {item}" and is not executed.
                    shouldRun = false;
                }

                if (shouldRun) {
                    if (cmdStr != null && !cmdStr.isBlank()) {
                        // A false result keeps Not Executed, so the command is tried again on a
                        // later tick.
                        boolean ok = executeServerCommand(cmdStr);
                        if (ok) {
                            result = "Executed";
                        }
                    }
                }

                // Every non-null command gets a status, including ones skipped for blank text or
                // unresolved placeholders.
                up.cmds.put(cmdId, result);
                if ("Executed".equalsIgnoreCase(result)) {
                    somethingToPost = true;
                }
            }

            // If a payment id repeats in the response, its later entry replaces the earlier one
            // here.
            update.put(p.id, up);
        }

        // Update local state with those update contents to keep track even if we can't post
        mergeAndSaveState(localState, update);

        // State was saved just above, before any POST, so a command that ran is recorded as
        // Executed even if the POST fails, and later ticks will not run it again. Returning here
        // keeps that saved state.
        if (!somethingToPost) {
            // nothing executed: all are not runnable yet (missing placeholders/offline)
            return;
        }

        // Post update
        String postTimestamp = String.valueOf(unixSeconds());
        // The POST is signed with its own current timestamp rather than the GET's, and that value
        // goes into its time parameter.
        String postToken = generateSolroRaToken(serverIdFull, privateKey, publicKey, postTimestamp);
        String postAuth = "Bearer SERVER_KEY:" + postToken;

        String postUrl = api + "/v1/store/server/" + serverId + "/commands?time=" + postTimestamp;
        // The payload covers every processed payment, including statuses resent as Executed and
        // commands still Not Executed.
        String payload = gson.toJson(update);

        HttpRequest postReq = HttpRequest.newBuilder()
                .uri(URI.create(postUrl))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", postAuth)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> postRes;
        try {
            postRes = http.send(postReq, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            logger.at(Level.SEVERE).withCause(e).log("SolroRa POST request failed with IOException");
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.at(Level.SEVERE).withCause(e).log("SolroRa POST request was interrupted");
            return;
        }

        // When the POST is rejected, local state keeps these payments, and their Executed statuses
        // are resent, without rerunning, on the next tick that the store still lists them.
        if (postRes.statusCode() != 200) {
            logger.at(Level.WARNING).log(
                "SolroRa POST failed with status " + postRes.statusCode() + ": " + safeBody(postRes.body())
            );
            return;
        }

        // Remove fully executed payments from localState now that the update was accepted
        cleanupExecutedPayments(localState, update);

        // persist updated state
        mergeAndSaveState(localState, new LinkedHashMap<>());
    }

    /**
     * Execute a command on the server (captures output via a custom CommandSender).
     * This avoids needing an active player connection, but some commands may behave differently if they rely on sourcePlayer.
     */
    private boolean executeServerCommand(String cmd) {
        // A null or blank command returns false without dispatching.
        String normalized = cmd == null ? "" : cmd.trim();
        if (normalized.isEmpty()) return false;

        // Hytale commands are usually executed without leading '/'
        if (normalized.startsWith("/")) normalized = normalized.substring(1);

        // Only one leading slash is stripped above: "/say hi" becomes "say hi", and "//x" becomes
        // "/x".
        try {
            // Each command gets its own sender, so messages from one command never mix into
            // another's buffer.
            CapturingSender sink = new CapturingSender("SolroRa");
            
            // Dispatch the command and wait up to 5 seconds for it to complete.
            CommandManager.get().handleCommand(sink, normalized).get(5, TimeUnit.SECONDS);
            
            // Give the dispatcher/streams a brief moment to flush output.
            Thread.sleep(500L);

            // True means only that the command's future finished in time without an exception.
            // With the 5 s wait and the 0.5 s pause, each command can hold the poller thread for
            // up to 5.5 s.
            return true;
        } catch (TimeoutException e) {
            // The command was dispatched and may still finish, so it must not be dispatched again.
            logger.at(Level.WARNING).log("SolroRa: Command timed out: " + normalized);
            return true;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            logger.at(Level.WARNING).log("SolroRa: Command interrupted: " + normalized);
            return false;
        } catch (Exception e) {
            // Failures raised by the command future itself, wrapped in an ExecutionException, also
            // end up here.
            logger.at(Level.WARNING).withCause(e).log("SolroRa failed to execute: " + normalized);
            return false;
        }
    }


    /**
     * Generates the request token:
     * Token Base64( HMACSHA256( keyAscii=privateKey, msgAscii=serverId+publicKey+timestamp ) as HEX )
     * (then base64 encode that hex string)
     */
    private String generateSolroRaToken(String serverId, String privateKey, String publicKey, String timestamp) {
        try {
            // Both key and message are encoded as US-ASCII, so any non-ASCII character becomes '?'
            // before signing.
            byte[] hmac = hmacSha256(privateKey.getBytes(StandardCharsets.US_ASCII),
                                     (serverId + publicKey + timestamp).getBytes(StandardCharsets.US_ASCII));
            String hex = toHexLower(hmac);
            // The 32-byte HMAC becomes 64 lowercase hex characters, and Base64 of those 64 ASCII
            // bytes is an 88-character token.
            return Base64.getEncoder().encodeToString(hex.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            // The exception is unchecked, so a failure here bypasses tick's IO and interrupt
            // handlers and is logged by the scheduled lambda instead.
            throw new RuntimeException("Failed to generate SolroRa token", e);
        }
    }

    private static byte[] hmacSha256(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static String toHexLower(byte[] bytes) {
        final char[] HEX = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking maps the signed byte to 0-255: byte -1 gives 255, written "ff", and byte 10
            // gives high nibble 0 and low nibble a, written "0a".
            int v = bytes[i] & 0xFF;
            out[i * 2]     = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(out);
    }

    private static boolean isSingleCommandArgument(String value) {
        // Rejects the empty string and any whitespace or control character: "Steve" passes, while
        // "a b" and a name containing a tab fail.
        return !value.isEmpty()
                && value.chars().noneMatch(ch -> Character.isWhitespace(ch) || Character.isISOControl(ch));
    }

    /**
     * Integer division truncates, so 1700000000999 ms gives 1700000000 s.
     */
    private static long unixSeconds() {
        // seconds since epoch (ignore millis)
        return System.currentTimeMillis() / 1000L;
    }

    private Config loadOrCreateConfig() throws IOException {
        Path dir = pluginDataDir();
        // createDirectories does nothing when the directory already exists, so this runs on every
        // start.
        Files.createDirectories(dir);

        Path cfgPath = dir.resolve(CONFIG_FILE);
        // A missing file is written with the defaults, and those same objects are returned without
        // re-reading the file.
        if (!Files.exists(cfgPath)) {
            Config def = new Config();
            def.key = "YOUR_SECRET_KEY";
            def.request_interval_minutes = 1;

            try (Writer w = Files.newBufferedWriter(cfgPath, StandardCharsets.UTF_8)) {
                gson.toJson(def, w);
            }

            logger.at(Level.WARNING).log("Created default config at: " + cfgPath);
            return def;
        }

        try (Reader r = Files.newBufferedReader(cfgPath, StandardCharsets.UTF_8)) {
            Config c = gson.fromJson(r, Config.class);
            // An empty file parses to null, and this throw makes the constructor log the failure
            // and skip polling.
            if (c == null) throw new IOException("Config is empty/unreadable");
            // Clamped so the scheduling period is positive: 0 or -5 become 1, which gives a 60 s
            // period.
            if (c.request_interval_minutes <= 0) c.request_interval_minutes = 1;
            return c;
        }
    }

    private Map<String, StoredStatePayment> loadState() {
        // Any read or parse failure returns an empty map, so no command counts as already executed
        // that tick, and the next save overwrites the file.
        try {
            Path dir = pluginDataDir();
            Files.createDirectories(dir);
            Path st = dir.resolve(STATE_FILE);
            // No state file yet means no command has been recorded as executed.
            if (!Files.exists(st)) return new HashMap<>();

            Type t = new TypeToken<Map<String, StoredStatePayment>>() {}.getType();
            try (Reader r = Files.newBufferedReader(st, StandardCharsets.UTF_8)) {
                Map<String, StoredStatePayment> m = gson.fromJson(r, t);
                return m != null ? m : new HashMap<>();
            }
        } catch (Exception e) {
            // If corrupt, start fresh to avoid blocking execution
            return new HashMap<>();
        }
    }

    /**
     * Merges the update payload into local state and writes it to the state file.
     */
    private void mergeAndSaveState(Map<String, StoredStatePayment> local, Map<String, UpdatePayment> update) {
        for (Map.Entry<String, UpdatePayment> e : update.entrySet()) {
            String payId = e.getKey();
            UpdatePayment up = e.getValue();
            // Entries without an id or command map are skipped rather than stored.
            if (payId == null || up == null || up.cmds == null) continue;

            // The first sight of a payment creates its entry. Later merges overwrite the action
            // and each command status by id, but keep statuses of commands absent from this
            // update.
            StoredStatePayment s = local.computeIfAbsent(payId, k -> new StoredStatePayment());
            s.action = up.action;
            if (s.cmds == null) s.cmds = new LinkedHashMap<>();
            for (Map.Entry<String, String> ce : up.cmds.entrySet()) {
                s.cmds.put(ce.getKey(), ce.getValue());
            }
        }

        // The whole map is rewritten on every call; with an empty update, as used after cleanup,
        // the call just persists removals. Write failures are ignored.
        try {
            Path dir = pluginDataDir();
            Files.createDirectories(dir);
            Path st = dir.resolve(STATE_FILE);
            try (Writer w = Files.newBufferedWriter(st, StandardCharsets.UTF_8)) {
                gson.toJson(local, w);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes from local state any just-posted payments whose commands are all marked as "Executed".
     */
    private void cleanupExecutedPayments(Map<String, StoredStatePayment> local, Map<String, UpdatePayment> justPosted) {
        // Get the payment IDs that were just posted
        Set<String> postedIds = justPosted.keySet();
        
        // Removing from the separate local map while iterating the posted key set causes no
        // concurrent modification. A stored payment with an empty command map also counts as fully
        // executed, since allMatch is true on an empty stream.
        postedIds.forEach(payId -> {
            // Get the stored state for this payment
            StoredStatePayment stored = local.get(payId);
            if (stored == null || stored.cmds == null) return; // Skip if no state found
            
            // Check if all commands in this payment are marked as "Executed"
            boolean allExecuted = stored.cmds.values().stream()
                .allMatch(status -> "Executed".equalsIgnoreCase(status));
            
            // If all commands are executed, we can remove this payment from local state
            if (allExecuted) {
                local.remove(payId);
                logger.at(Level.INFO).log("Cleaned up fully executed payment: " + payId);
            }
        });
    }

    private Path pluginDataDir() {
        // Data lives next to the plugin jar: <jar dir>/data/solrora/
        Path jar = this.getFile();
        // Without a jar path this falls back to the working directory, giving ./data/solrora.
        Path base = (jar != null) ? jar.getParent() : Path.of(".");
        return base.resolve("data").resolve("solrora");
    }

    private static String firstNonBlank(String a, String b) {
        if (a != null && !a.isBlank()) return a;
        if (b != null && !b.isBlank()) return b;
        return null;
    }

    private static String safeBody(String s) {
        if (s == null) return "";
        s = s.replace("\n", " ").replace("\r", " ");
        if (s.length() > 300) return s.substring(0, 300) + "...";
        return s;
    }

    // ---- Data classes ----

    private static class Config {
        /**
         * Gson maps by field name, so these names are the exact JSON keys in config.json.
         */
        public String key;
        public int request_interval_minutes;
    }

    /**
     * One pending payment from the GET response; fields match JSON keys by name, and absent ones
     * stay null.
     */
    private static class Payment {
        public String hytale_username;
        public String username;
        public String action;
        public String id;
        public List<PaymentCmd> cmds;
    }

    private static class PaymentCmd {
        public String str;
        public int id;
        /**
         * Compared case-insensitively with "Must be online"; any other value adds no condition.
         */
        public String state;
    }

    // Update payload structure (key=paymentId)
    private static class UpdatePayment {
        public String action;
        public Map<String, String> cmds; // cmdId -> "Executed" / "Not Executed"
    }

    // Local state store mirrors update payload
    private static class StoredStatePayment {
        public String action;
        public Map<String, String> cmds;
    }

    // Minimal CommandSender that just stores messages, so we can try to read output if available.
    private static class CapturingSender implements CommandSender {
        private final String name;
        private final StringBuilder sb = new StringBuilder();

        CapturingSender(String name) {
            this.name = name;
        }

        /**
         * Uses the result of getAnsiMessage, found by reflection, and falls back to toString when
         * that method is missing, throws or returns null. Each message is stored followed by a
         * newline.
         */
        @Override
        public void sendMessage(Message message) {
            if (message == null) return;
            // Try to get ANSI string, fallback to toString()
            String text = null;
            try {
                Method getAnsiMessage = message.getClass().getMethod("getAnsiMessage");
                Object ansiMessage = getAnsiMessage.invoke(message);
                if (ansiMessage != null) {
                    text = ansiMessage.toString();
                }
            } catch (Exception e) {
                // If reflection fails, just use toString
                text = message.toString();
            }
            
            if (text == null) {
                text = message.toString();
            }
            
            sb.append(text).append("\n");
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        /**
         * Returns a new random UUID on every call, so the sender has no stable identity across
         * calls.
         */
        @Override
        public UUID getUuid() {
            return UUID.randomUUID();
        }

        @Override
        public boolean hasPermission(String perm) {
            // Both overloads grant every permission, whatever the name or default.
            return true;
        }
        
        @Override
        public boolean hasPermission(String perm, boolean defaultVal) {
            return true;
        }

        /**
         * Returns everything appended by sendMessage so far, one message per line.
         */
        public String getAll() {
            return sb.toString();
        }
    }
}
