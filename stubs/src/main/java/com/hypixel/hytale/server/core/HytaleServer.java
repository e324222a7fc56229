/*
 * Stand-in for the Hytale server's start: loads the plug-ins of one jar and keeps running.
 * Usage: HytaleServer PLUGIN_JAR [PLAYER_NAME ...]. The named players are put online. Each class
 * that a "Main" key of the jar's manifest.json names, SubPlugins included, is loaded from the jar
 * and constructed with a JavaPluginInit for that jar. When the server stops, each plug-in is shut down.
 */
package com.hypixel.hytale.server.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;

public class HytaleServer {

    public static void main(String[] args) throws Exception {
        Path jar = Path.of(args[0]).toAbsolutePath();
        for (int i = 1; i < args.length; i++) {
            UUID uuid = UUID.nameUUIDFromBytes(args[i].getBytes(StandardCharsets.UTF_8));
            Universe.get().getPlayers().add(new PlayerRef(args[i], uuid));
        }

        List<String> mains = new ArrayList<>();
        try (JarFile jarFile = new JarFile(jar.toFile());
             Reader r = new InputStreamReader(jarFile.getInputStream(jarFile.getEntry("manifest.json")), StandardCharsets.UTF_8)) {
            collectMains(JsonParser.parseReader(r), mains);
        }

        ClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, HytaleServer.class.getClassLoader());
        List<JavaPlugin> plugins = new ArrayList<>();
        for (String main : mains) {
            plugins.add((JavaPlugin) Class.forName(main, true, loader).getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(jar)));
        }
        // shutdown is protected, as the host's plug-in manager calls it from its own package.
        Method shutdown = JavaPlugin.class.getDeclaredMethod("shutdown");
        shutdown.setAccessible(true);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (JavaPlugin plugin : plugins) {
                try {
                    shutdown.invoke(plugin);
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                }
            }
        }));
        Thread.currentThread().join();
    }

    private static void collectMains(JsonElement e, List<String> mains) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(child -> collectMains(child, mains));
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                if (entry.getKey().equals("Main")) {
                    mains.add(entry.getValue().getAsString());
                } else {
                    collectMains(entry.getValue(), mains);
                }
            }
        }
    }
}
