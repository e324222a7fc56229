/*
 * Plugin that logs once on construction and then, from a single background thread started in the
 * constructor, logs a greeting at once and every two minutes after, until the plugin shuts down.
 */
package com.renletra.helloworld;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class HelloWorldPlugin extends JavaPlugin {

   private final HytaleLogger logger = HytaleLogger.get("HelloWorldPlugin");
   private final ScheduledExecutorService scheduler;

   public HelloWorldPlugin(JavaPluginInit init) {
      super(init);
      this.logger.at(Level.INFO).log("Loaded!");
      this.scheduler = Executors.newSingleThreadScheduledExecutor();
      // With an initial delay of 0, the first greeting follows construction immediately; later
      // ones come 2, 4, 6 minutes after it.
      this.scheduler.scheduleAtFixedRate(() -> {
         this.logger.at(Level.INFO).log("Hello World!");
      }, 0L, 2L, TimeUnit.MINUTES);
   }

   @Override
   protected void shutdown() {
      this.scheduler.shutdownNow();
   }
}
