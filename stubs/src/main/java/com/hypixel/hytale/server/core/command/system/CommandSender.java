/*
 * Stand-in for the Hytale server's command sender.
 */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

/**
 * CommandManager's stub uses only getDisplayName from this issuer.
 */
public interface CommandSender {

    void sendMessage(Message message);

    String getDisplayName();

    UUID getUuid();

    boolean hasPermission(String perm);

    boolean hasPermission(String perm, boolean defaultVal);
}
