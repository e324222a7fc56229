/*
 * Tests HelloWorldPlugin through the "HelloWorldPlugin" logger. A LogCapture collects what the
 * constructor sets off: the load message, then the greeting. A second test finds the thread that
 * logs the greeting and checks that shutdown ends it. Each test gives JavaPluginInit a jar path
 * inside its own temporary directory.
 */
package com.renletra.helloworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testsupport.LogCapture;

class HelloWorldPluginTest {

    @Test
    void logsLoadedThenGreetsAtOnce(@TempDir Path dir) throws Exception {
        try (LogCapture log = new LogCapture("HelloWorldPlugin")) {
            new HelloWorldPlugin(new JavaPluginInit(dir.resolve("plugins.jar")));
            // await polls for up to 10 seconds, so the exact list below is checked only once the
            // greeting has been logged.
            log.await("Hello World!");
            assertEquals(List.of("Loaded!", "Hello World!"), log.messages());
        }
    }

    @Test
    void shutdownEndsTheGreetingThread(@TempDir Path dir) throws Exception {
        CompletableFuture<Thread> greeter = new CompletableFuture<>();
        try (LogCapture log = new LogCapture("HelloWorldPlugin") {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().equals("Hello World!")) greeter.complete(Thread.currentThread());
            }
        }) {
            HelloWorldPlugin plugin = new HelloWorldPlugin(new JavaPluginInit(dir.resolve("plugins.jar")));
            Thread thread = greeter.get(10, TimeUnit.SECONDS);
            plugin.shutdown();
            // join waits at most 10 seconds, so a greeting thread that outlives shutdown fails the
            // assertion instead of hanging the test.
            thread.join(10_000);
            assertFalse(thread.isAlive());
        }
    }
}
