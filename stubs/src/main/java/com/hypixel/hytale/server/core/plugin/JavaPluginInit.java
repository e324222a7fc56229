/*
 * Stand-in for the Hytale server's plug-in init data: the host makes it with the plug-in jar's path.
 */
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public class JavaPluginInit {

    private final Path file;

    public JavaPluginInit(Path file) {
        this.file = file;
    }

    public Path getFile() {
        return file;
    }
}
