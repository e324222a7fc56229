/*
 * Stand-in for the Hytale server's reference to an online player.
 */
package com.hypixel.hytale.server.core.universe;

import java.util.UUID;

public class PlayerRef {

    private final String username;
    private final UUID uuid;

    public PlayerRef(String username, UUID uuid) {
        this.username = username;
        this.uuid = uuid;
    }

    public String getUsername() {
        return username;
    }

    public UUID getUuid() {
        return uuid;
    }
}
