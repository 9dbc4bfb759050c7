/*
 * Keeps one repeating Bukkit timer per arena, each of which starts a regeneration tagged "AUTO" at
 * that arena's interval in minutes. startAutoRegeneration checks the global config switch, then
 * starts a timer for each enabled arena. On every run a timer looks its arena up again and cancels
 * itself if the arena is gone, disabled or lacks a region. Timers live in a map keyed by
 * lowercased arena name that starting and stopping share, and reload cancels them all before
 * starting again.
 */
package dev.obralix.managers;

import dev.obralix.ObraLix;
import dev.obralix.models.Arena;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages scheduled automatic regeneration for arenas.
 *
 * <p>
 * Responsibilities:
 * - Start individual and bulk timers
 * - Retrieve interval configuration
 * - Create cancellable BukkitTask timers
 *
 * <p>
 * Implementation notes:
 * - Timers are cancelled if arena invalid/disabled
 * - Thread-safe active timer map (ConcurrentHashMap)
 */
public class AutoRegenerationManager {

    private final ObraLix plugin;
    /**
     * An entry's presence is what blocks a second timer for the same arena.
     */
    private final Map<String, BukkitTask> activeTimers = new ConcurrentHashMap<>();

    /**
     * Create a new manager instance.
     */
    public AutoRegenerationManager(ObraLix plugin) {
        this.plugin = plugin;
    }

    /**
     * Start timers for eligible arenas.
     */
    public void startAutoRegeneration() {
        if (!plugin.getConfigManager().isAutoRegenerationEnabled()) {
            plugin.getLogger().info("Auto-regeneration is disabled in config.");
            return;
        }

        for (Arena arena : plugin.getArenaManager().getAllArenas()) {
            if (arena.isEnabled()) {
                startArenaAutoRegen(arena.getName());
            }
        }

        plugin.getLogger().info("Auto-regeneration started for enabled arenas.");
    }

    /**
     * Start timer for a single arena.
     */
    public void startArenaAutoRegen(String arenaName) {
        // A duplicate start is refused rather than replacing the running timer, so the older task
        // is never left running untracked.
        if (activeTimers.containsKey(arenaName.toLowerCase())) {
            plugin.getLogger().warning("Auto-regen already running for arena: " + arenaName);
            return;
        }

        Arena arena = plugin.getArenaManager().getArena(arenaName);
        if (arena == null || !arena.isEnabled() || !arena.hasRegion()) {
            return;
        }

        // A zero or negative interval skips auto-regen for this arena only.
        int intervalMinutes = plugin.getConfigManager().getArenaAutoRegenInterval(arenaName);
        if (intervalMinutes <= 0) {
            plugin.getLogger().warning("Skipping auto-regen for arena '" + arenaName
                    + "' because interval is not valid: " + intervalMinutes);
            return;
        }

        // Sixty seconds times twenty ticks per second; for example, 15 minutes gives 18000 ticks,
        // used as both the initial delay and the period, so the first regeneration comes one full
        // interval after start.
        long intervalTicks = intervalMinutes * 60L * 20L;

        plugin.getLogger().info("Auto-regen started for arena '" + arenaName +
                "' - interval: " + intervalMinutes + " minutes");

        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                // Looked up on each run because the arena may have been removed or disabled since
                // the timer started.
                Arena arena = plugin.getArenaManager().getArena(arenaName);
                if (arena == null || !arena.isEnabled() || !arena.hasRegion()) {
                    plugin.getLogger().warning("Auto-regen timer removed for arena '" + arenaName +
                            "' because it is no longer valid.");
                    // Cancels this task and drops its map entry, so a later start can create a
                    // fresh timer.
                    stopArenaAutoRegen(arenaName);
                    return;
                }

                // Runs on the main server thread because the timer was scheduled with
                // runTaskTimer, not the asynchronous variant.
                plugin.getRegenerationManager().startRegeneration(arenaName, false, "AUTO");
            }
        }.runTaskTimer(plugin, intervalTicks, intervalTicks);

        // Stored after scheduling; the first run comes a full interval later, so the entry exists
        // before the task can stop itself.
        activeTimers.put(arenaName.toLowerCase(), task);
    }

    /**
     * Stop timer for a single arena.
     */
    public void stopArenaAutoRegen(String arenaName) {
        BukkitTask task = activeTimers.remove(arenaName.toLowerCase());
        if (task != null) {
            task.cancel();
            plugin.getLogger().info("Auto-regen stopped for arena: " + arenaName);
        }
    }

    /**
     * Stop and clear all timers.
     */
    public void stopAll() {
        activeTimers.values().forEach(BukkitTask::cancel);
        activeTimers.clear();
        plugin.getLogger().info("All auto-regen timers stopped.");
    }

    /**
     * Reload timer set based on config.
     */
    public void reload() {
        stopAll();
        startAutoRegeneration();
    }
}
