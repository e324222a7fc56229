package com.solrora.solrora;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testsupport.LogCapture;

class SolroRaPluginTest {

    @TempDir
    Path dir;

    private SolroRaPlugin start() {
        return new SolroRaPlugin(new JavaPluginInit(dir.resolve("plugins.jar")));
    }

    private void writeConfig(String json) throws Exception {
        Files.createDirectories(dir.resolve("data/solrora"));
        Files.writeString(dir.resolve("data/solrora/config.json"), json);
    }

    @Test
    void firstStartWritesDefaultConfigBesideTheJarAndRejectsItsKey() throws Exception {
        try (LogCapture log = new LogCapture("SolroRa")) {
            start();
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
            Thread.sleep(500);
            assertEquals(List.of("Failed to load config. Plugin disabled."), log.messages());
        }
    }
}
