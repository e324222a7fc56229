/*
 * Stand-in for the Hytale server's plug-in base class.
 */
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public class JavaPlugin {

    private final Path file;

    public JavaPlugin(JavaPluginInit init) {
        this.file = init.getFile();
    }

    /** The path of the plug-in's jar. */
    public Path getFile() {
        return file;
    }

    /** Called by the host when the plug-in is disabled, reloaded or the server stops. */
    protected void shutdown() {
    }
}
