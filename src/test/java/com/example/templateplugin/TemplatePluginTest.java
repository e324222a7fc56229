/*
 * Checks, by capturing standard output, that constructing, enabling and disabling a TemplatePlugin
 * prints one tagged line per step, and that getInstance still returns that same plugin after
 * onDisable.
 */
package com.example.templateplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static testsupport.LogCapture.stdout;

import java.util.List;
import org.junit.jupiter.api.Test;

class TemplatePluginTest {

    @Test
    void printsEachLifecycleStepAndKeepsTheNewestInstance() throws Exception {
        // A one-slot array lets the lambda assign the plugin, because locals captured by a lambda
        // must be effectively final.
        TemplatePlugin[] plugin = new TemplatePlugin[1];
        String printed = stdout(() -> {
            plugin[0] = new TemplatePlugin();
            plugin[0].onEnable();
            plugin[0].onDisable();
        });

        assertEquals(List.of("[TemplatePlugin] Plugin loaded!", "[TemplatePlugin] Plugin enabled!",
                "[TemplatePlugin] Plugin disabled!"), printed.lines().toList());
        assertSame(plugin[0], TemplatePlugin.getInstance());
    }
}
