/*
 * Minimal plugin class that prints a console line when constructed, enabled and disabled, and
 * keeps the most recently constructed object in a static field.
 */
package com.example.templateplugin;

/**
 * Simple template plugin.
 */
public class TemplatePlugin {

    /**
     * Every constructor call overwrites this, so getInstance returns the newest object, or null
     * before any exists.
     */
    private static TemplatePlugin instance;

    public TemplatePlugin() {
        instance = this;
        System.out.println("[TemplatePlugin] Plugin loaded!");
    }

    /**
     * Lifecycle hook - called when plugin starts.
     */
    public void onEnable() {
        System.out.println("[TemplatePlugin] Plugin enabled!");
    }

    /**
     * Lifecycle hook - called when plugin stops.
     */
    public void onDisable() {
        System.out.println("[TemplatePlugin] Plugin disabled!");
    }

    /**
     * Get the plugin instance.
     */
    public static TemplatePlugin getInstance() {
        return instance;
    }
}
