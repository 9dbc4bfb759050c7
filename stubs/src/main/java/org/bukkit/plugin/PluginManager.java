// Stand-in for the Paper server: loads a plug-in from its jar (or class folder) by its
// plugin.yml, registers its commands and permission defaults, enables and disables it, and hands
// events to the @EventHandler methods of registered listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * A concrete class here, where Bukkit's PluginManager is an interface; event handlers run in
 * registration order with no priorities.
 */
public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {}

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public JavaPlugin loadPlugin(File jarOrFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jarOrFolder.toURI().toURL()},
                Server.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("No plugin.yml in " + jarOrFolder);
        Map<String, Object> yaml;
        try (InputStream in = yml.openStream()) {
            yaml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(server.getPluginsFolder(), description.getName()), loader);

        description.getSection("commands").forEach((name, settings) -> {
            Map<String, Object> command = settings != null ? settings : Map.of();
            PluginCommand pluginCommand = new PluginCommand(name, plugin, (String) command.get("usage"));
            server.registerCommand(name, pluginCommand);
            if (command.get("aliases") instanceof List<?> aliases) {
                aliases.forEach(alias -> server.registerCommand(String.valueOf(alias), pluginCommand));
            }
        });
        description.getSection("permissions").forEach((node, settings) ->
                server.setPermissionDefault(node, String.valueOf(settings.getOrDefault("default", "op"))));

        addPlugin(plugin);
        server.print("[INFO] Enabling " + description.getName() + " v" + description.getVersion());
        try {
            // Enables straight after loading, where a server loads every plug-in first and enables
            // them in a later step.
            plugin.setEnabled(true);
        } catch (Throwable t) {
            server.print("[SEVERE] Error occurred while enabling " + description.getName() + ": " + t);
            t.printStackTrace();
            plugin.setEnabled(false);
        }
        return plugin;
    }

    public void disablePlugins() {
        // Disables in load order and keeps the plug-in's listeners, where a server goes in reverse
        // order and unregisters them.
        for (Plugin plugin : plugins.values()) {
            if (plugin instanceof JavaPlugin javaPlugin && javaPlugin.isEnabled()) {
                server.print("[INFO] Disabling " + plugin.getName());
                javaPlugin.setEnabled(false);
                server.getScheduler().cancelTasks(plugin);
            }
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Finds only public methods, where a server also picks up non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.print("[SEVERE] Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
