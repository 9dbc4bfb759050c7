package dev.obralix.placeholders;

import dev.obralix.ObraLix;
import dev.obralix.models.RegenerationTask;

import java.lang.reflect.Method;

import org.bukkit.entity.Player;

/**
 * PlaceholderAPI integration for OBRALIX.
 * Provides placeholders for arena regeneration statistics.
 * Registers through reflection, so the plug-in also runs where PlaceholderAPI is absent.
 */
public class ObraLixExpansion {
    private final ObraLix plugin;
    private Object expansionInstance;
    private Class<?> placeholderExpansionClass;

    public ObraLixExpansion(ObraLix plugin) {
        this.plugin = plugin;
    }

    /**
     * Register this expansion with PlaceholderAPI.
     * Uses reflection; if PlaceholderAPI is not installed the failure is logged and false is returned.
     */
    public boolean register() {
        try {
            // Use the server's classloader to look up PlaceholderAPI classes
            ClassLoader loader = plugin.getServer().getClass().getClassLoader();
            
            // Classes are looked up by name through the server's class loader. If PlaceholderAPI
            // is not visible there, the ClassNotFoundException goes to the catch below and false
            // is returned.
            placeholderExpansionClass = loader.loadClass("me.clip.placeholderapi.expansion.PlaceholderExpansion");
            Class<?> placeholderApiClass = loader.loadClass("me.clip.placeholderapi.PlaceholderAPI");
            
            // Look up the registration method
            Method registerExpansionMethod = placeholderApiClass.getMethod("registerExpansion", placeholderExpansionClass);
            
            // Build the expansion instance
            expansionInstance = createExpansionProxy();
            
            // Register using reflection
            registerExpansionMethod.invoke(null, expansionInstance);
            return true;
        } catch (Exception e) {
            // Any reflection failure, including an exception thrown by registerExpansion itself,
            // ends here.
            plugin.getLogger().warning("PlaceholderAPI not available or registration failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Create the expansion object passed to PlaceholderAPI. Hook extends PlaceholderAPI's
     * PlaceholderExpansion, so it is only loaded here, after register() has found those classes.
     */
    private Object createExpansionProxy() {
        return new Hook(this);
    }

    /**
     * The %obralix_...% expansion; requests are answered by onPlaceholderRequest.
     */
    private static final class Hook extends me.clip.placeholderapi.expansion.PlaceholderExpansion {
        private final ObraLixExpansion owner;

        private Hook(ObraLixExpansion owner) {
            this.owner = owner;
        }

        @Override public String getIdentifier() { return "obralix"; }
        @Override public String getAuthor() { return "ObraLix"; }
        @Override public String getVersion() { return owner.plugin.getDescription().getVersion(); }
        @Override public boolean persist() { return true; }

        @Override
        public String onPlaceholderRequest(Player player, String params) {
            return owner.onPlaceholderRequest(player, params);
        }
    }

    /**
     * Handle PlaceholderAPI placeholder requests.
     * This method can be called by external PlaceholderAPI handlers.
     * 
     * @param player Player requesting the placeholder
     * @param params Placeholder parameters
     * @return Placeholder value or null
     */
    public String onPlaceholderRequest(Player player, String params) {
        // Null or empty params return null rather than a default string.
        if (params == null || params.isEmpty()) {
            return null;
        }

        // Get the active task
        RegenerationTask activeTask = plugin.getRegenerationManager().getAllTasks().stream()
            .findFirst()
            .orElse(null);

        // Only the first task returned by getAllTasks is reported. Keys match case-insensitively,
        // and unknown keys return null.
        return switch (params.toLowerCase()) {
            case "progress" -> {
                if (activeTask == null) {
                    yield "0%";
                }
                // The percentage is truncated: 99.9% shows as "99%".
                yield activeTask.getProgressPercent() + "%";
            }
            case "blocks" -> {
                if (activeTask == null) {
                    yield "0/0";
                }
                yield activeTask.getBlocksProcessed() + "/" + activeTask.getTotalBlocks();
            }
            case "timer" -> {
                if (activeTask == null) {
                    yield "0s";
                }
                // Whole seconds, truncated; 1999 ms shows as "1s".
                long elapsed = activeTask.getElapsedMs() / 1000;
                yield elapsed + "s";
            }
            case "status" -> {
                if (activeTask == null) {
                    yield "IDLE";
                }
                yield activeTask.getState().name();
            }
            case "tps" -> {
                // "tps" is the only key that does not depend on an active task. It is formatted to
                // one decimal place, so 19.96 becomes "20.0".
                yield String.format("%.1f", plugin.getPerformanceManager().getCurrentTps());
            }
            case "arena" -> {
                if (activeTask == null) {
                    yield "None";
                }
                yield activeTask.getArenaName();
            }
            case "queue" -> {
                if (activeTask == null) {
                    yield "0";
                }
                yield String.valueOf(activeTask.getRemainingBlocks());
            }
            case "chunks" -> {
                if (activeTask == null) {
                    yield "0";
                }
                yield String.valueOf(activeTask.getRemainingChunks());
            }
            default -> null;
        };
    }
}
