/*
 * Stand-in for the Hytale server's command manager: it has no game to act on, so it prints each
 * command line it is given to standard output and completes.
 */
package com.hypixel.hytale.server.core.command.system;

import java.util.concurrent.CompletableFuture;

public class CommandManager {

    private static final CommandManager INSTANCE = new CommandManager();

    public static CommandManager get() {
        return INSTANCE;
    }

    public CompletableFuture<Void> handleCommand(CommandSender sender, String command) {
        System.out.println("[Server] " + sender.getDisplayName() + " ran: " + command);
        return CompletableFuture.completedFuture(null);
    }
}
