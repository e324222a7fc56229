package com.renletra.helloworld;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testsupport.LogCapture;

class HelloWorldPluginTest {

    @Test
    void logsLoadedThenGreetsAtOnce(@TempDir Path dir) throws Exception {
        try (LogCapture log = new LogCapture("HelloWorldPlugin")) {
            new HelloWorldPlugin(new JavaPluginInit(dir.resolve("plugins.jar")));
            log.await("Hello World!");
            assertEquals(List.of("Loaded!", "Hello World!"), log.messages());
        }
    }
}
