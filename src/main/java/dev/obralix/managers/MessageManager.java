package dev.obralix.managers;

import dev.obralix.ObraLix;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.title.Title;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Centralized MiniMessage parsing manager.
 */
public class MessageManager {

    private final ObraLix plugin;
    private final MiniMessage miniMessage;

    public MessageManager(ObraLix plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
    }

    // ================================================================
    // CORE PARSING
    // ================================================================

    /**
     * Parse a raw string into a MiniMessage component.
     */
    public Component parse(String miniMessageStr) {
        return miniMessage.deserialize(miniMessageStr);
    }

    /**
     * Parse with replacements (for strings that still use legacy {key} placeholders,
     * or newly formatted <tag> placeholders).
     */
    public Component parse(String miniMessageStr, Map<String, String> placeholders) {
        return parse(miniMessageStr, placeholders, null);
    }

    /**
     * Parse with replacement map and optional Player for PlaceholderAPI.
     * Also supports both {key} and %key% syntax!
     */
    public Component parse(String miniMessageStr, Map<String, String> placeholders, Player player) {
        // Null text yields an empty component instead of throwing, so a missing config message
        // shows nothing.
        if (miniMessageStr == null) return miniMessage.deserialize("");

        // 1. Replace legacy {key} placeholders (internal use)
        String replaced = replaceLegacyPlaceholders(miniMessageStr, placeholders);

        // 2. Replace %key% placeholders (PlaceholderAPI standard usage)
        replaced = replacePercentPlaceholders(replaced, placeholders);

        // 3. Apply PlaceholderAPI if player is provided
        replaced = replacePapiPlaceholders(replaced, player);

        // 4. Build TagResolvers for <key> placeholders
        TagResolver.Builder resolver = TagResolver.builder();
        if (placeholders != null) {
            // Placeholder.parsed also parses each value as MiniMessage. A null value becomes an
            // empty string so the builder never receives null.
            placeholders.forEach((key, value) ->
                resolver.resolver(Placeholder.parsed(key, value != null ? value : "")));
        }

        return miniMessage.deserialize(replaced, resolver.build());
    }

    /**
     * Entries are applied one at a time in the map's iteration order. A value that itself contains
     * {other} may get expanded by a later entry, depending on that order.
     */
    private String replaceLegacyPlaceholders(String text, Map<String, String> placeholders) {
        if (text == null || placeholders == null || placeholders.isEmpty()) return text;
        String result = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue() != null ? entry.getValue() : "";
            result = result.replace("{" + key + "}", value);
        }
        return result;
    }

    /**
     * Only the exact %key% form is replaced. Other percent tokens are left for PlaceholderAPI.
     */
    private String replacePercentPlaceholders(String text, Map<String, String> placeholders) {
        if (text == null || placeholders == null || placeholders.isEmpty()) return text;
        String result = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue() != null ? entry.getValue() : "";
            // Replace exactly %key%
            result = result.replace("%" + key + "%", value);
        }
        return result;
    }

    /**
     * Returns the text unchanged when there is no player, when PlaceholderAPI is absent, or when
     * the reflective call fails or returns a non-String.
     */
    private String replacePapiPlaceholders(String text, Player player) {
        if (player == null || text == null) return text;
        
        // Fast-fail if PAPI isn't installed
        if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) return text;
        
        // Use Reflection to call PlaceholderAPI strictly
        // This avoids a hard compile dependency on PlaceholderAPI 
        try {
            Class<?> papi = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            // Player extends OfflinePlayer, so the player passed below matches this signature.
            Method method = papi.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
            Object result = method.invoke(null, player, text);
            return result instanceof String s ? s : text;
        } catch (Throwable ignored) {
            return text;
        }
    }

    // ================================================================
    // SENDING HELPERS
    // ================================================================

    /**
     * Send a MiniMessage string to a CommandSender.
     */
    public void send(CommandSender sender, String msgKey) {
        String raw = plugin.getConfigManager().getMessage(msgKey);
        sender.sendMessage(parse(raw));
    }

    /**
     * Send with legacy placeholder replacement (we still fully support {key} and intercept PAPI).
     */
    public void send(CommandSender sender, String msgKey, Map<String, String> placeholders) {
        String raw = plugin.getConfigManager().getMessage(msgKey);
        // Only Player senders get PlaceholderAPI expansion. The console gets map replacements
        // only.
        if (sender instanceof Player p) {
            sender.sendMessage(parse(raw, placeholders, p));
        } else {
            sender.sendMessage(parse(raw, placeholders));
        }
    }

    /**
     * Send a raw message directly from config key.
     */
    public void sendRaw(CommandSender sender, String msgKey) {
        String raw = plugin.getConfigManager().getRawMessage(msgKey);
        if (sender instanceof Player p) {
            // A null map skips the {key}, %key% and tag steps, leaving only PlaceholderAPI.
            sender.sendMessage(parse(raw, null, p));
        } else {
            sender.sendMessage(parse(raw));
        }
    }

    /**
     * Send an actionbar message to a player.
     */
    public void sendActionbar(Player player, String msgKey, Map<String, String> placeholders) {
        String raw = plugin.getConfigManager().getRawMessage(msgKey);
        player.sendActionBar(parse(raw, placeholders, player));
    }

    /**
     * Send a pre-formatted Component as actionbar.
     */
    public void sendActionbarDirect(Player player, Component component) {
        player.sendActionBar(component);
    }

    /**
     * Send a title to a player.
     */
    public void sendTitle(Player player, String titleKey, String subtitleKey, Map<String, String> placeholders) {
        String rawTitle    = plugin.getConfigManager().getRawMessage(titleKey);
        String rawSubtitle = plugin.getConfigManager().getRawMessage(subtitleKey);

        Component title    = parse(rawTitle, placeholders, player);
        Component subtitle = parse(rawSubtitle, placeholders, player);

        // Fade in 200 ms, stay 1500 ms, fade out 500 ms, so about 2.2 s in total. sendTitleDirect
        // uses the same timings.
        Title t = Title.title(title, subtitle, Title.Times.times(
            Duration.ofMillis(200), Duration.ofMillis(1500), Duration.ofMillis(500)));
        player.showTitle(t);
    }

    /**
     * Send a title with pre-built Components directly.
     */
    public void sendTitleDirect(Player player, Component title, Component subtitle) {
        player.showTitle(Title.title(title, subtitle, Title.Times.times(
            Duration.ofMillis(200), Duration.ofMillis(1500), Duration.ofMillis(500))));
    }

    /**
     * Clear title.
     */
    public void clearTitle(Player player) {
        player.clearTitle();
    }

    /**
     * Broadcast a message to all players with optional permission filter.
     */
    public void broadcast(String msgKey, Map<String, String> placeholders, String permission) {
        String raw = plugin.getConfigManager().getMessage(msgKey);
        // Parsing runs once per recipient because PlaceholderAPI values depend on the player. With
        // 50 players online, that is 50 parses.
        plugin.getServer().getOnlinePlayers().stream()
            .filter(p -> permission == null || p.hasPermission(permission))
            .forEach(p -> p.sendMessage(parse(raw, placeholders, p)));
    }

    /**
     * Broadcast to all players (no permission filter).
     */
    public void broadcast(String msgKey, Map<String, String> placeholders) {
        broadcast(msgKey, placeholders, null);
    }

    /**
     * Broadcast a pre-formatted Component.
     */
    public void broadcastComponent(Component component) {
        // The same component goes to everyone, with no per-player placeholders.
        plugin.getServer().getOnlinePlayers().forEach(p -> p.sendMessage(component));
    }

    // ================================================================
    // BUILDER HELPERS
    // ================================================================

    /**
     * Get a parsed Component from a message key.
     */
    public Component fromKey(String msgKey, Map<String, String> placeholders) {
        String raw = plugin.getConfigManager().getMessage(msgKey);
        // No player is passed, so PlaceholderAPI tokens stay unexpanded.
        return parse(raw, placeholders);
    }

    /**
     * Get a parsed Component from a raw config message.
     */
    public Component fromRawKey(String msgKey, Map<String, String> placeholders) {
        String raw = plugin.getConfigManager().getRawMessage(msgKey);
        return parse(raw, placeholders);
    }

    public Component fromRawKey(String msgKey) {
        String raw = plugin.getConfigManager().getRawMessage(msgKey);
        return parse(raw);
    }

    /**
     * Get the raw MiniMessage instance for custom building.
     */
    public MiniMessage getMiniMessage() {
        return miniMessage;
    }
}
