/*
 * Collects player votes for arena regeneration, keyed by lowercased arena name, and starts a
 * regeneration once the configured vote count is reached. castVote checks the arena and the
 * player's cooldown, records the vote, starts one expiry timer per arena, then queues a progress
 * broadcast, a boss bar update and possibly a regeneration on the main thread. clearVotes and the
 * expiry task both drop an arena's voter set, timer and boss bar, so the four maps stay in step
 * for each key.
 */
package dev.obralix.managers;

import dev.obralix.ObraLix;
import dev.obralix.models.Arena;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages the voting system for arena regeneration.
 * - Once required-votes threshold is reached, regeneration starts automatically
 * - Votes are cleared when regeneration is triggered or when they expire
 */
public class VoteManager {

    private final ObraLix plugin;

    // arena name -> set of voter UUIDs
    private final Map<String, Set<UUID>> votes = new ConcurrentHashMap<>();

    // player UUID -> last vote timestamp
    private final Map<UUID, Long> lastVoteTime = new ConcurrentHashMap<>();

    // arena name -> BukkitTask for auto expiry
    private final Map<String, BukkitTask> expiryTasks = new ConcurrentHashMap<>();

    // Tracking BossBars per arena
    private final Map<String, BossBar> voteBossBars = new ConcurrentHashMap<>();

    public VoteManager(ObraLix plugin) {
        this.plugin = plugin;
    }

    public enum VoteResult {
        SUCCESS, ALREADY_VOTED, ON_COOLDOWN, ARENA_NOT_FOUND, ARENA_DISABLED, ARENA_REGENERATING
    }

    /**
     * Cast a vote for an arena regeneration.
     *
     * @return VoteResult indicating success or reason of failure
     */
    public VoteResult castVote(Player player, String arenaName) {
        Arena arena = plugin.getArenaManager().getArena(arenaName);

        // The order of these checks decides the reported result: an arena that is both disabled
        // and regenerating reports ARENA_DISABLED.
        if (arena == null) return VoteResult.ARENA_NOT_FOUND;
        if (!arena.isEnabled()) return VoteResult.ARENA_DISABLED;
        if (arena.isRegenerating()) return VoteResult.ARENA_REGENERATING;

        UUID uuid = player.getUniqueId();
        // Lowercasing makes "Mine" and "mine" share one voter set; getVoteCount and clearVotes
        // lowercase the same way, and every later map and message uses this key.
        String key = arenaName.toLowerCase();

        // Cooldown check
        int cooldown = plugin.getConfigManager().getVoteCooldown();
        // The cooldown is per player across all arenas and is checked before the duplicate check,
        // so a repeat voter still cooling down gets ON_COOLDOWN. Elapsed seconds are truncated:
        // with a cooldown of 30, a vote 29.9 s ago gives 29 and is refused. A cooldown of 0 or
        // less skips the check.
        if (cooldown > 0 && lastVoteTime.containsKey(uuid)) {
            long elapsed = (System.currentTimeMillis() - lastVoteTime.get(uuid)) / 1000;
            if (elapsed < cooldown) return VoteResult.ON_COOLDOWN;
        }

        // Duplicate vote check
        Set<UUID> voters = votes.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
        if (voters.contains(uuid)) return VoteResult.ALREADY_VOTED;

        // Cast the vote
        voters.add(uuid);
        lastVoteTime.put(uuid, System.currentTimeMillis());

        // Start expiry timer if not already running
        int expirySeconds = plugin.getConfigManager().getVoteExpiry();
        // The timer starts with the round's first vote and later votes do not extend it: with an
        // expiry of 60, votes at 0 s and 50 s both vanish at 60 s.
        if (!expiryTasks.containsKey(key)) {
            scheduleExpiry(key, expirySeconds);
        }

        int current = voters.size();
        int required = plugin.getConfigManager().getRequiredVotes();

        // Announce vote progress
        announceProgress(key, current, required);

        // Update bossbar
        updateVoteBossbar(key, current, required);

        // Check threshold
        if (current >= required) {
            // With 3 required votes, the third vote triggers regeneration.
            triggerRegeneration(key);
        }

        return VoteResult.SUCCESS;
    }

    /**
     * Get the number of votes for an arena.
     */
    public int getVoteCount(String arenaName) {
        Set<UUID> voters = votes.get(arenaName.toLowerCase());
        return voters == null ? 0 : voters.size();
    }

    /**
     * Get seconds remaining on a player's vote cooldown.
     */
    public int getRemainingCooldown(Player player) {
        // A player who never voted has no entry and gets 0; with a cooldown of 30 and 12 s elapsed
        // the result is 18.
        Long last = lastVoteTime.get(player.getUniqueId());
        if (last == null) return 0;
        int cooldown = plugin.getConfigManager().getVoteCooldown();
        long elapsed = (System.currentTimeMillis() - last) / 1000;
        return (int) Math.max(0, cooldown - elapsed);
    }

    /**
     * Clear votes for a specific arena.
     */
    public void clearVotes(String arenaName) {
        String key = arenaName.toLowerCase();
        votes.remove(key);
        // Cancelling the timer keeps it from later wiping the votes of a new round under the same
        // key.
        BukkitTask task = expiryTasks.remove(key);
        if (task != null) task.cancel();

        BossBar bar = voteBossBars.remove(key);
        if (bar != null) {
            plugin.getServer().getOnlinePlayers().forEach(p -> p.hideBossBar(bar));
        }
    }

    /**
     * Clear ALL arena votes.
     */
    public void clearAll() {
        // Copying the keys first is needed because clearVotes removes entries from votes while
        // this loops.
        new ArrayList<>(votes.keySet()).forEach(this::clearVotes);
    }

    private void scheduleExpiry(String arenaName, int seconds) {
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                // Runs on the main thread, like castVote and the boss bar calls.
                votes.remove(arenaName);
                expiryTasks.remove(arenaName);
                BossBar bar = voteBossBars.remove(arenaName);
                if (bar != null) {
                    plugin.getServer().getOnlinePlayers().forEach(p -> p.hideBossBar(bar));
                }
            }
        }.runTaskLater(plugin, seconds * 20L);
        // seconds * 20L converts seconds to ticks at 20 per second; the long literal keeps the
        // product from overflowing int.
        expiryTasks.put(arenaName, task);
    }

    private void announceProgress(String arenaName, int current, int required) {
        Map<String, String> placeholders = Map.of(
            "arena",    arenaName,
            "current",  String.valueOf(current),
            "required", String.valueOf(required)
        );
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            plugin.getMessageManager().broadcast("vote-progress", placeholders, "obralix.notify");
        });
    }

    private void updateVoteBossbar(String arenaName, int current, int required) {
        if (!plugin.getConfigManager().isVoteBossbarEnabled()) return;

        // Progress is capped at 1 for the boss bar; 2 of 3 votes gives about 0.667.
        float progress = Math.min(1.0f, (float) current / required);
        String title = "<yellow>Vote Progress <gray>| <gold>" + arenaName +
                       " <gray>| <yellow>" + current + "/" + required;
        
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Only the first update for an arena creates and shows a bar; later updates reuse it
            // and change its name and progress.
            BossBar bar = voteBossBars.computeIfAbsent(arenaName, k -> {
                BossBar newBar = BossBar.bossBar(
                    plugin.getMessageManager().parse(title),
                    progress,
                    BossBar.Color.YELLOW,
                    BossBar.Overlay.PROGRESS
                );
                plugin.getServer().getOnlinePlayers().forEach(p -> p.showBossBar(newBar));
                return newBar;
            });
            
            bar.name(plugin.getMessageManager().parse(title));
            bar.progress(progress);

            // Showing the bar again to every online player also reaches players who joined after
            // it was created.
            plugin.getServer().getOnlinePlayers().forEach(p -> {
                try{ p.showBossBar(bar); } catch(Exception e){}
            });

            int duration = plugin.getConfigManager().getVoteBossbarDuration();
            // Each update schedules its own hide, so the bar goes away duration seconds after the
            // earliest pending update, and the next vote after that builds a new bar.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                plugin.getServer().getOnlinePlayers().forEach(p -> p.hideBossBar(bar));
                voteBossBars.remove(arenaName);
            }, duration * 20L);
        });
    }

    private void triggerRegeneration(String arenaName) {
        // Synchronous regen start from the vote manager
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Votes are cleared before the arena checks, so the round resets even when the arena
            // can no longer regenerate.
            clearVotes(arenaName);
            Arena arena = plugin.getArenaManager().getArena(arenaName);
            if (arena != null && arena.isEnabled() && !arena.isRegenerating()) {
                plugin.getMessageManager().broadcast(
                    "vote-triggered", Map.of("arena", arenaName), "obralix.notify");
                plugin.getRegenerationManager().startRegeneration(arenaName, false, "VOTE");
            }
        });
    }

    /**
     * Get all arenas with active votes pending.
     */
    public Set<String> getActiveVoteArenas() {
        // The returned view is read-only but live, so it reflects keys added or removed after this
        // call.
        return Collections.unmodifiableSet(votes.keySet());
    }
}
