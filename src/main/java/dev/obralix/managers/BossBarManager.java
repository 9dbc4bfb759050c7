package dev.obralix.managers;

import dev.obralix.ObraLix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Manages BossBars displaying regeneration progress for arenas.
 *
 * <p>
 * Responsibilities:
 * - Create/update/remove BossBars
 * - Provide helpers to show bars to players
 * - Track currently active bars
 *
 * <p>
 * Notes:
 * - Active bars are kept in a thread-safe map (ConcurrentHashMap)
 */
public class BossBarManager implements Listener {

    private final ObraLix plugin;
    /**
     * Keys are used exactly as passed, with no lowercasing, so callers must use the same key to
     * update or remove a bar.
     */
    private final Map<String, BossBar> regenBars = new ConcurrentHashMap<>();

    public BossBarManager(ObraLix plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        showAllTo(event.getPlayer());
    }

    /**
     * Creates or updates the BossBar for the given regeneration arena.
     *
     * @param arenaName         arena key identifier
     * @param progress          progress value between 0.0 and 1.0
     * @param titleMiniMessage  MiniMessage-formatted title text
     */
    public void showRegenBar(String arenaName, float progress, String titleMiniMessage) {
        Component title = plugin.getMessageManager().parse(titleMiniMessage);
        // Adventure rejects progress outside 0 to 1. For example, 1.2 becomes 1 and -0.1 becomes
        // 0.
        float clampedProgress = Math.max(0f, Math.min(1f, progress));

        BossBar bar = regenBars.computeIfAbsent(arenaName, k -> BossBar.bossBar(
                title,
                clampedProgress,
                BossBar.Color.RED,
                BossBar.Overlay.PROGRESS
        ));

        // The bar is set again here because computeIfAbsent leaves an existing bar's title and
        // progress unchanged.
        bar.name(title);
        bar.progress(clampedProgress);

        // Display for all online players.
        plugin.getServer().getOnlinePlayers().forEach(p -> p.showBossBar(bar));
    }

    /**
     * Removes the boss bar for a given arena ID.
     *
     * @param arenaName the regeneration arena identifier
     */
    public void removeRegenBar(String arenaName) {
        BossBar bar = regenBars.remove(arenaName);
        if (bar != null) {
            plugin.getServer().getOnlinePlayers().forEach(p -> p.hideBossBar(bar));
        }
    }

    /**
     * Shows all currently active regen bars to the given player.
     *
     * @param player target player
     */
    public void showAllTo(Player player) {
        regenBars.values().forEach(player::showBossBar);
    }

    /**
     * Removes all active boss bars for all players.
     */
    public void removeAll() {
        // Bars are hidden from all players before the map is cleared; otherwise they would stay
        // visible with no reference left to hide them.
        regenBars.forEach((arena, bar) -> plugin.getServer().getOnlinePlayers()
                .forEach(p -> p.hideBossBar(bar)));
        regenBars.clear();
    }

    /**
     * Checks if the arena has an active regen bar.
     *
     * @param arenaName the arena ID
     * @return true if an active bar exists
     */
    public boolean hasRegenBar(String arenaName) {
        return regenBars.containsKey(arenaName);
    }

    /**
     * Gets the number of currently active boss bars.
     *
     * @return number of active bossbars
     */
    public int getActiveBarCount() {
        return regenBars.size();
    }
}
