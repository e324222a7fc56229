/*
 * Stand-in for the Hytale server's chat message type; the plug-ins only receive it.
 */
package com.hypixel.hytale.server.core;

public class Message {
}
