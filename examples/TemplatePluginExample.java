/*
 * Does the host's part for TemplatePlugin: constructs it, enables it, checks getInstance() and
 * disables it. Run after the build: java -cp target/classes examples/TemplatePluginExample.java
 */
import com.example.templateplugin.TemplatePlugin;

public class TemplatePluginExample {

    public static void main(String[] args) {
        TemplatePlugin plugin = new TemplatePlugin();
        plugin.onEnable();
        System.out.println("getInstance() returns the plugin: " + (TemplatePlugin.getInstance() == plugin));
        plugin.onDisable();
    }
}
