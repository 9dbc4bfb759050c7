/*
 * Restores an arena's blocks from a stored or freshly captured snapshot. startRegeneration checks
 * the arena and may capture a snapshot first. beginRegeneration takes a per-arena lock, records a
 * RegenerationTask and evacuates players. runCountdown ticks once per second and then calls
 * executeRegeneration, which queues every snapshot block into a ChunkBasedBlockQueue and drains it
 * with a repeating task that pauses on low TPS and adapts its batch sizes. A delayed step then
 * refreshes chunks, samples blocks against the snapshot and reports success or failure. Four
 * concurrent collections keyed by lowercased arena name hold the shared per-arena state;
 * cleanupTask and the end of onRegenComplete are where they are cleared.
 */
package dev.obralix.managers;

import dev.obralix.ObraLix;
import dev.obralix.models.Arena;
import dev.obralix.models.ArenaSnapshot;
import dev.obralix.models.BlockSnapshot;
import dev.obralix.models.ChunkBasedBlockQueue;
import dev.obralix.models.RegenerationTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * State machine overseeing the full regeneration lifecycle.
 * Uses a bukkit task per arena to poll the {@link ChunkBasedBlockQueue} and push
 * blocks while respecting TPS thresholds.
 */
public class RegenerationManager {

    /**
     * Owning plugin; every other manager (arenas, config, messages, teleport, performance, boss
     * bars) is reached through it.
     */
    private final ObraLix plugin;

    /** Active tasks keyed by arena name */
    private final Map<String, RegenerationTask>      activeTasks      = new ConcurrentHashMap<>();
    /** Running bukkit tasks keyed by arena name */
    private final Map<String, BukkitTask>             scheduledTasks   = new ConcurrentHashMap<>();
    /** Arenas which already have a regeneration running or queued */
    private final Set<String>                         regenerationLocks = ConcurrentHashMap.newKeySet();
    /** Arenas currently paused due to low TPS */
    private final Set<String>                         lowTpsPausedArenas = ConcurrentHashMap.newKeySet();

    public RegenerationManager(ObraLix plugin) {
        this.plugin = plugin;
    }

    // ── Entry point ────────────────────────────────────────────────────────

    /**
     * Start regeneration for an arena.
     * @return false if the arena is missing, has no region, is already regenerating
     *         or a snapshot capture is already in progress
     */
    public boolean startRegeneration(String arenaName, boolean forced, String initiator) {
        // Locale.ROOT keeps the key independent of the server locale; this normalized name is also
        // the one passed into the capture callback.
        String normalized = arenaName.toLowerCase(Locale.ROOT);
        Arena arena = plugin.getArenaManager().getArena(normalized);
        if (arena == null) return false;
        // Both the arena flag and the lock are checked; they are set together in beginRegeneration
        // but cleared at different points, so either can still be set on its own.
        if (arena.isRegenerating() || regenerationLocks.contains(normalized)) {
            plugin.getLogger().warning("Regeneration already in progress or pending for arena '" + normalized + "'.");
            return false;
        }
        if (!arena.hasRegion()) return false;

        // With refresh disabled and a snapshot present, the result of beginRegeneration is
        // returned directly; otherwise true only means a capture was started.
        boolean refreshSnapshot = plugin.getConfigManager().isRefreshSnapshotEnabled();
        if (!refreshSnapshot && plugin.getArenaManager().hasSnapshot(normalized)) {
            return beginRegeneration(normalized, arena, forced, initiator);
        }

        // Stops a second capture of the same arena, each of which would otherwise schedule its own
        // continuation.
        if (plugin.getArenaManager().isSnapshotCaptureInProgress(normalized)) {
            plugin.getLogger().warning("Snapshot capture already in progress for arena '" + normalized + "'.");
            return false;
        }

        plugin.getLogger().info("Capturing fresh snapshot for arena '" + normalized + "'...");
        // The callback re-enters through continueRegeneration, which repeats the state checks
        // because the arena may be removed or started elsewhere while the capture runs.
        plugin.getArenaManager().captureSnapshot(arena, () -> continueRegeneration(normalized, forced, initiator));
        return true;
    }

    /**
     * Result of beginRegeneration is dropped here because the original caller of startRegeneration
     * already received true.
     */
    private void continueRegeneration(String arenaName, boolean forced, String initiator) {
        Arena arena = plugin.getArenaManager().getArena(arenaName);
        if (arena == null) {
            plugin.getLogger().warning("Cannot continue regeneration; arena '" + arenaName + "' no longer exists.");
            return;
        }
        if (arena.isRegenerating() || regenerationLocks.contains(arenaName)) {
            plugin.getLogger().warning("Cannot continue regeneration because arena '" + arenaName + "' is already processing.");
            return;
        }
        beginRegeneration(arenaName, arena, forced, initiator);
    }

    private boolean beginRegeneration(String arenaName, Arena arena, boolean forced, String initiator) {
        // The concurrent key set makes this check-and-insert a single step, so a second caller
        // arriving at the same time gets false.
        if (!regenerationLocks.add(arenaName)) {
            plugin.getLogger().warning("Regeneration already locked for arena '" + arenaName + "'.");
            return false;
        }

        RegenerationTask task = new RegenerationTask(arenaName, forced, initiator);
        // Lowercased again so lookups from getTask and isRegenerating match even when a caller
        // passes a mixed-case name.
        activeTasks.put(arenaName.toLowerCase(Locale.ROOT), task);
        arena.setRegenerating(true);
        // COUNTDOWN is set here and again in runCountdown, so a zero-second countdown still passes
        // through that state.
        task.setState(RegenerationTask.State.COUNTDOWN);
        task.setStartTime(System.currentTimeMillis());

        plugin.getLogger().info(String.format(
                "ObraLix[debug] beginRegeneration: arena=%s, forced=%s, initiator=%s, countdown=%d",
                arenaName, forced, initiator, plugin.getConfigManager().getCountdown()));

        // Map.of rejects null values, so a null initiator throws here before any broadcast or
        // evacuation.
        Map<String, String> placeholders = Map.of("arena", arenaName, "player", initiator);
        if (forced) {
            plugin.getMessageManager().broadcast("regen-forced", placeholders, "obralix.notify");
        } else {
            plugin.getMessageManager().broadcast("regen-starting", placeholders, "obralix.notify");
        }

        // First evacuation happens before the countdown; executeRegeneration evacuates again right
        // before blocks are placed.
        List<Player> evacuated = plugin.getTeleportManager().evacuateArena(arena);
        plugin.getLogger().info("Evacuated " + evacuated.size() + " player(s) from arena '" + arenaName + "'.");

        // A forced run uses a countdown of 0, so the first timer run, which fires with no delay,
        // goes straight to executeRegeneration.
        int countdown = plugin.getConfigManager().getCountdown();
        if (forced) {
            countdown = 0;
            plugin.getLogger().info("Forced regeneration requested for arena '" + arenaName + "'. Starting immediately.");
        }

        runCountdown(arenaName, task, countdown);
        return true;
    }

    /** Counts down and then launches the regeneration runnable */
    private void runCountdown(String arenaName, RegenerationTask task, int seconds) {
        task.setState(RegenerationTask.State.COUNTDOWN);

        // Fires at once and then every 20 ticks; each run shows the remaining count and then
        // decrements. With seconds = 3 it shows 3, 2, 1 and on the fourth run, with remaining at
        // 0, starts the restore.
        BukkitTask countdownTask = new BukkitRunnable() {
            int remaining = seconds;

            @Override
            public void run() {
                // A cancelled task stops this timer on its next run, even if the cancel came from
                // somewhere that did not hold the BukkitTask handle.
                if (task.getState() == RegenerationTask.State.CANCELLED) {
                    cancel();
                    return;
                }

                if (remaining <= 0) {
                    cancel();
                    // The arena is fetched again because it may have been deleted during the
                    // countdown; then the task state is cleaned up instead of restoring.
                    Arena arena = plugin.getArenaManager().getArena(arenaName);
                    if (arena != null) executeRegeneration(arenaName, task);
                    else cleanupTask(arenaName);
                    return;
                }

                // Bossbar countdown
                if (plugin.getConfigManager().isBossbarEnabled()) {
                    String barTitle = "<red>⚡ <gold>" + arenaName + " <red>regenerating in <yellow>" + remaining + "s";
                    // A fraction of 1.0 keeps the bar full during the countdown; the restore phase
                    // later drives the fraction from queue progress.
                    plugin.getBossBarManager().showRegenBar(arenaName, 1.0f, barTitle);
                }

                // Title/subtitle countdown
                if (plugin.getConfigManager().isTitlesEnabled()) {
                    net.kyori.adventure.text.Component titleComp =
                            plugin.getMessageManager().parse("<red><bold>" + remaining);
                    net.kyori.adventure.text.Component subComp =
                            plugin.getMessageManager().fromRawKey("subtitle-countdown");
                    // Titles, action bar and sounds go to every online player, not only those near
                    // the arena.
                    plugin.getServer().getOnlinePlayers().forEach(p ->
                            plugin.getMessageManager().sendTitleDirect(p, titleComp, subComp));
                }

                // Actionbar countdown
                if (plugin.getConfigManager().isActionbarEnabled()) {
                    net.kyori.adventure.text.Component ab = plugin.getMessageManager().parse(
                            "<red>⚡ <gold>" + arenaName + " <red>resets in <yellow>" + remaining + "s");
                    plugin.getServer().getOnlinePlayers().forEach(p ->
                            plugin.getMessageManager().sendActionbarDirect(p, ab));
                }

                // Sound on each countdown second
                if (plugin.getConfigManager().isSoundsEnabled()) {
                    plugin.getServer().getOnlinePlayers().forEach(p ->
                            p.playSound(p.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 0.7f, 1.0f));
                }

                remaining--;
            }
        }.runTaskTimer(plugin, 0L, 20L); // run every second

        // Stored so cleanupTask can cancel the countdown; executeRegeneration later replaces this
        // entry with the restore timer.
        scheduledTasks.put(arenaName.toLowerCase(), countdownTask);
    }

    // ── Regeneration execution ─────────────────────────────────────────────

    /** Executes the actual block restoration after countdown */
    private void executeRegeneration(String arenaName, RegenerationTask task) {
        // Looked up once more in case the arena was removed between the last countdown run and
        // this call.
        Arena arena = plugin.getArenaManager().getArena(arenaName);
        if (arena == null) { cleanupTask(arenaName); return; }

        // Second evacuation catches players who entered the arena during the countdown.
        plugin.getTeleportManager().evacuateArena(arena);

        plugin.getLogger().info("ObraLix[debug] loading schematic for arena '" + arenaName + "'");
        plugin.getLogger().info("Loading snapshot for arena '" + arenaName + "'...");

        ArenaSnapshot snapshot = plugin.getArenaManager().getSnapshot(arenaName);
        // For a missing or empty snapshot, the task and lock are released first so that
        // continueRegeneration, run after a fresh capture, passes its checks and starts a new run
        // with the original forced flag and initiator.
        if (snapshot == null || snapshot.getBlocks() == null || snapshot.getBlocks().isEmpty()) {
            plugin.getLogger().severe("❌ CRITICAL: Invalid snapshot for arena '" + arenaName + "'. Aborting regeneration.");
            plugin.getLogger().severe("This usually means the stored schematic is missing, unreadable, or corrupt.");
            plugin.getMessageManager().broadcast("console-error", Map.of("arena", arenaName, "reason", "Invalid snapshot data"));
            cleanupTask(arenaName);
            if (arena != null) arena.setRegenerating(false);
            // Recapture the snapshot and retry the regeneration
            if (arena != null && plugin.getArenaManager().getArena(arenaName) != null) {
                plugin.getLogger().warning("Attempting to recapture snapshot and retry regeneration for arena '" + arenaName + "'.");
                plugin.getArenaManager().captureSnapshot(arena,
                        () -> continueRegeneration(arenaName, task.isForced(), task.getInitiator()));
            }
            return;
        }

        // The world comes from the name stored in the snapshot, not from the arena.
        World world = plugin.getServer().getWorld(snapshot.getWorldName());
        if (world == null) {
            plugin.getLogger().severe("World '" + snapshot.getWorldName() + "' not found for arena '" + arenaName + "'.");
            cleanupTask(arenaName);
            arena.setRegenerating(false);
            return;
        }

        List<BlockSnapshot> blocks = snapshot.getBlocks();
        plugin.getLogger().info("✓ Snapshot ready: " + blocks.size() + " blocks for arena '" + arenaName + "'.");
        task.setState(RegenerationTask.State.REGENERATING);
        // This total is provisional; it is overwritten with the queue's own count once all blocks
        // are queued.
        task.setTotalBlocks(blocks.size());
        task.setBlocksProcessed(0);

        // Snapshot blocks hold offsets from this origin, so the world position is origin plus
        // offset; origin (100,64,-20) with offset (3,0,5) gives (103,64,-15).
        int originX = snapshot.getOriginX();
        int originY = snapshot.getOriginY();
        int originZ = snapshot.getOriginZ();

        plugin.getLogger().info("ObraLix[debug] preparing block queue (origin=" + originX + "," + originY + "," + originZ + ") for " + blocks.size() + " blocks");

        if (plugin.getConfigManager().isSoundsEnabled()) {
            Location center = arena.getCenter(world);
            world.playSound(center, org.bukkit.Sound.ENTITY_WITHER_SPAWN, 0.5f, 1.5f);
        }

        // Build the chunk-based block queue with adaptive parameters
        int batchDelay = plugin.getConfigManager().getBatchDelayTicks();
        // Both values are read once per run: batchDelay becomes the timer period in ticks and
        // disablePhysics is passed to every batch, so config changes only affect the next
        // regeneration.
        boolean disablePhysics = plugin.getConfigManager().isDisablePhysics();

        // The queue starts with the current adaptive packet and block limits; the restore timer
        // refreshes both before each batch.
        final ChunkBasedBlockQueue blockQueue = new ChunkBasedBlockQueue(
                world,
                plugin.getPerformanceManager().getAdaptivePacketsPerTick(),
                plugin.getPerformanceManager().getAdaptiveBlocksPerTick()
        );

        // Every snapshot block is queued up front; the queue then places them in batches on later
        // timer runs.
        for (BlockSnapshot bs : blocks) {
            int worldX = originX + bs.relX();
            int worldY = originY + bs.relY();
            int worldZ = originZ + bs.relZ();
            blockQueue.queueBlock(worldX, worldY, worldZ, bs.blockData());
        }

        plugin.getLogger().info(String.format(
                "ObraLix[debug] queued blocks: queued=%d, original=%d, batchDelay=%d, disablePhysics=%s",
                blockQueue.getTotalBlocks(),
                blocks.size(),
                batchDelay,
                disablePhysics
        ));

        // From here on the task counters mirror the queue, and the progress display and stall
        // check read them.
        task.setTotalBlocks(blockQueue.getTotalBlocks());
        task.setRemainingBlocks(blockQueue.getPendingBlocks());
        task.setRemainingChunks(blockQueue.getRemainingChunks());
        task.setFailedBlocks(blockQueue.getFailedBlocks());

        // A zero count means the queue holds none of the snapshot blocks; this aborts the run
        // without a recapture or retry.
        if (blockQueue.getTotalBlocks() == 0) {
            plugin.getLogger().severe("❌ CRITICAL: No blocks were queued for arena '" + arenaName + "'. Aborting regeneration.");
            plugin.getMessageManager().broadcast("console-error", Map.of("arena", arenaName, "reason", "Queue initialization failed"));
            cleanupTask(arenaName);
            arena.setRegenerating(false);
            return;
        }

        plugin.getLogger().info("ObraLix[debug] starting block restoration for arena '" + arenaName + "'");

        // Repeats every batchDelay ticks. Each run either pauses for low TPS or places one batch,
        // updates the counters and displays, and finishes when the queue reports completion.
        BukkitTask regenTask = new BukkitRunnable() {
            // stalledTicks counts consecutive runs that placed nothing while blocks remained;
            // debugTickCounter spaces out the TPS log.
            private int stalledTicks = 0;
            private int debugTickCounter = 0;

            @Override
            public void run() {
                if (task.getState() == RegenerationTask.State.CANCELLED) { cancel(); return; }

                // Periodic TPS debug log
                if (debugTickCounter++ >= 20) {
                    // The compare uses the value before incrementing, so the log fires on the 21st
                    // run and then every 21 runs; these are timer runs, not ticks.
                    debugTickCounter = 0;
                    plugin.getLogger().info(String.format(
                            "ObraLix[debug] live TPS: %.1f - %s",
                            plugin.getPerformanceManager().getCurrentTps(),
                            plugin.getPerformanceManager().getDebugTpsInfo()
                    ));
                }

                // TPS check
                if (plugin.getPerformanceManager().isLowTps()) {
                    // add is true only on the first paused run, so the warning and broadcast fire
                    // once per pause while the action bar below repeats on every paused run.
                    if (lowTpsPausedArenas.add(arenaName.toLowerCase(Locale.ROOT))) {
                        double currentTps = plugin.getPerformanceManager().getCurrentTps();
                        plugin.getLogger().warning(String.format(
                                "ObraLix[debug] live TPS: %.1f (below threshold: %.1f) - PAUSING regeneration",
                                currentTps,
                                plugin.getConfigManager().getMinTps()
                        ));
                        plugin.getMessageManager().broadcast("regen-paused-low-tps",
                                Map.of("arena", arenaName, "tps", String.format("%.1f", currentTps)), null);
                    }
                    if (plugin.getConfigManager().isActionbarEnabled()) {
                        double tps = plugin.getPerformanceManager().getCurrentTps();
                        net.kyori.adventure.text.Component pausedBar = plugin.getMessageManager().parse(
                                "<red>TPS is low (" + String.format("%.1f", tps) + ") - Regeneration paused temporarily",
                                Map.of("arena", arenaName),
                                null
                        );
                        plugin.getServer().getOnlinePlayers().forEach(p ->
                                plugin.getMessageManager().sendActionbarDirect(p, pausedBar));
                    }
                    // Returning here skips the batch and the watchdog, so a long low-TPS period
                    // never counts as a stall.
                    return;
                }

                // Announce the resume once when a low-TPS pause ends
                if (lowTpsPausedArenas.remove(arenaName.toLowerCase(Locale.ROOT))) {
                    double tps = plugin.getPerformanceManager().getCurrentTps();
                    plugin.getLogger().info(String.format(
                            "ObraLix[debug] TPS recovered: %.1f - RESUMING regeneration",
                            tps
                    ));
                    plugin.getMessageManager().broadcast("regen-resumed",
                            Map.of("arena", arenaName, "tps", String.format("%.1f", tps)),
                            null);
                }

                // Update packets per tick based on current TPS
                plugin.getPerformanceManager().updatePacketsPerTick();
                // The limits are reapplied after updatePacketsPerTick so each batch uses the
                // newest adaptive values.
                blockQueue.setMaxPacketsPerTick(plugin.getPerformanceManager().getAdaptivePacketsPerTick());
                blockQueue.setMaxBlocksPerTick(plugin.getPerformanceManager().getAdaptiveBlocksPerTick());

                // The task counters are copied from the queue after every batch, so progress
                // reflects the batch just placed.
                int processed = blockQueue.processNextBatch(disablePhysics);
                task.setBlocksProcessed(blockQueue.getProcessedBlocks());
                task.setRemainingBlocks(blockQueue.getPendingBlocks());
                task.setRemainingChunks(blockQueue.getRemainingChunks());
                task.setFailedBlocks(blockQueue.getFailedBlocks());
                // A run that places nothing while blocks remain counts toward the watchdog; after
                // the configured number of such runs in a row, failed blocks are queued again and
                // the count restarts. Runs are batchDelay ticks apart, so a limit of 100 with a
                // delay of 2 means about 200 ticks.
                if (processed == 0 && task.getRemainingBlocks() > 0) {
                    stalledTicks++;
                    if (stalledTicks >= plugin.getConfigManager().getRegenerationWatchdogTicks()) {
                        plugin.getLogger().severe("ObraLix[debug] regeneration stalled for " + stalledTicks + " ticks. Attempting recovery.");
                        blockQueue.retryFailedBlocks();
                        stalledTicks = 0;
                    }
                } else if (processed > 0) {
                    stalledTicks = 0;
                }

                // Update bossbar
                int percent = task.getProgressPercent();
                if (plugin.getConfigManager().isBossbarEnabled()) {
                    String barTitle = "<yellow>⟳ <gold>" + arenaName + " <yellow>resetting... <gray>" + percent + "%";
                    // The bar fraction comes from queue progress; a zero fraction is replaced by
                    // 0.01 so the bar does not show as empty at the start.
                    plugin.getBossBarManager().showRegenBar(arenaName, blockQueue.getProgress() > 0 ? (float) blockQueue.getProgress() : 0.01f, barTitle);
                }

                // Actionbar progress
                if (plugin.getConfigManager().isActionbarEnabled()) {
                    net.kyori.adventure.text.Component ab = plugin.getMessageManager().parse(
                            "<yellow>⟳ Regenerating <gold>" + arenaName + "<yellow>... <gray>" + percent + "%", Map.of("arena", arenaName), null);
                    plugin.getServer().getOnlinePlayers().forEach(p ->
                            plugin.getMessageManager().sendActionbarDirect(p, ab));
                }

                // Periodically evacuate during regen (in case new players wander in)
                evacuateDuringRegen(arena);

                // Check completion
                if (blockQueue.isComplete()) {
                    // Cancelling first stops further batch runs. Finalization runs 5 ticks later
                    // on the main thread: the arena's chunks are resent to clients, then
                    // onRegenComplete verifies and reports.
                    cancel();
                    plugin.getLogger().info("ObraLix[debug] block queue complete for arena '" + arenaName + "'. Proceeding to finalization.");

                    plugin.getLogger().info("ObraLix[debug] waiting for chunk updates and verification");
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                        refreshArenaChunks(arena);
                        onRegenComplete(arenaName, arena, task, snapshot, blockQueue);
                    }, 5L);
                }
            }
        }.runTaskTimer(plugin, 0L, batchDelay);

        // Replaces the countdown entry, so cleanupTask and stopAllTasksForArena cancel the restore
        // timer from now on.
        scheduledTasks.put(arenaName.toLowerCase(), regenTask);
        plugin.getLogger().info("ObraLix[debug] scheduled regeneration task for arena '" + arenaName + "' with delay " + batchDelay + " ticks");
    }

    /** Periodically teleport any player inside the arena out (safety net) */
    private void evacuateDuringRegen(Arena arena) {
        // Runs on every restore run when enabled; each online player inside the arena bounds is
        // handed to the teleport manager.
        if (!plugin.getConfigManager().isBlockEntryDuringRegen()) return;
        plugin.getServer().getOnlinePlayers().stream()
                .filter(p -> arena.contains(p.getLocation()))
                .forEach(p -> plugin.getTeleportManager().teleportToSafety(p, arena));
    }

    /** Called once all blocks have been placed */
    private void onRegenComplete(String arenaName, Arena arena, RegenerationTask task,
                                  ArenaSnapshot snapshot, ChunkBasedBlockQueue blockQueue) {
        // The state and the arena flag are set before verification, so the arena stops being
        // marked as regenerating even when verification fails below.
        task.setState(RegenerationTask.State.COMPLETE);
        arena.setRegenerating(false);
        arena.setLastRegenTime(System.currentTimeMillis());
        arena.incrementRegenCount();

        long elapsed = task.getElapsedMs();
        int totalBlocks = blockQueue.getTotalBlocks();
        int processedBlocks = blockQueue.getProcessedBlocks();
        int failedBlocks = blockQueue.getFailedBlocks();

        plugin.getLogger().info("ObraLix[debug] verifying world block changes");
        // Checks at most 200 blocks spread over the snapshot; if the snapshot's world is gone the
        // result is Integer.MAX_VALUE, which counts as a failure.
        int mismatchCount = verifyRestoredBlocks(snapshot, Math.min(200, snapshot.getBlockCount()));

        // Success needs a non-empty queue, every queued block processed, none failed and every
        // sampled block matching.
        boolean regenerationSuccessful = totalBlocks > 0
            && processedBlocks == totalBlocks
            && failedBlocks == 0
            && mismatchCount == 0;

        // On failure no stats are broadcast and the arena is not saved; timers are not cancelled
        // because the restore timer already cancelled itself.
        if (!regenerationSuccessful) {
            plugin.getLogger().severe("╔════════════════════════════════════════╗");
            plugin.getLogger().severe("║   CRITICAL: Regeneration FAILED     ║");
            plugin.getLogger().severe("║ Arena: " + padRight(arenaName, 22) + "║");
            plugin.getLogger().severe("║ ERROR: Verification failed         ║");
            plugin.getLogger().severe("║ Stored Blocks: " + padRight(String.valueOf(totalBlocks), 18) + "║");
            plugin.getLogger().severe("║ Restored Blocks: " + padRight(String.valueOf(processedBlocks), 16) + "║");
            plugin.getLogger().severe("║ Failed Blocks: " + padRight(String.valueOf(failedBlocks), 16) + "║");
            plugin.getLogger().severe("║ Mismatched Blocks: " + padRight(String.valueOf(mismatchCount), 12) + "║");
            plugin.getLogger().severe("║ Status: REGEN FAILED - VERIFY FAILED  ║");
            plugin.getLogger().severe("╚════════════════════════════════════════╝");

            plugin.getMessageManager().broadcast("console-error", Map.of("arena", arenaName, "reason", "regeneration validation failed"));
            plugin.getMessageManager().broadcast("regen-failed", Map.of("arena", arenaName, "reason", "regeneration validation failed"), null);
            plugin.getBossBarManager().removeRegenBar(arenaName);
            plugin.getServer().getOnlinePlayers().forEach(p -> {
                plugin.getMessageManager().clearTitle(p);
                p.sendActionBar(net.kyori.adventure.text.Component.empty());
            });

            // Same key clearing as at the end of the success path, so a new regeneration of this
            // arena can start.
            String normalized = arenaName.toLowerCase(Locale.ROOT);
            activeTasks.remove(normalized);
            scheduledTasks.remove(normalized);
            regenerationLocks.remove(normalized);
            lowTpsPausedArenas.remove(normalized);
            return;
        }

        // Chunk columns spanned by the arena's X/Z bounds, used only for the report.
        int chunkCount = calculateChunkCount(arena);
        String pos1 = arena.getMinX() + " " + arena.getMinY() + " " + arena.getMinZ();
        String pos2 = arena.getMaxX() + " " + arena.getMaxY() + " " + arena.getMaxZ();
        String worldName = arena.getWorldName();
        // The save time is always reported as 0 in the stats placeholders.
        long saveTime = 0L;

        plugin.getLogger().info("ObraLix[debug] restored " + processedBlocks + " blocks successfully");
        plugin.getLogger().info("ObraLix[debug] regeneration validation complete");

        plugin.getLogger().info("╔════════════════════════════════════════╗");
        plugin.getLogger().info("║   Regeneration Complete            ║");
        plugin.getLogger().info("║ Arena: " + padRight(arenaName, 22) + "║");
        plugin.getLogger().info("║ World: " + padRight(worldName, 22) + "║");
        plugin.getLogger().info("║ Pos1: " + padRight(pos1, 23) + "║");
        plugin.getLogger().info("║ Pos2: " + padRight(pos2, 23) + "║");
        plugin.getLogger().info("║ Stored Blocks: " + padRight(String.valueOf(totalBlocks), 18) + "║");
        plugin.getLogger().info("║ Regenerated: " + padRight(String.valueOf(processedBlocks), 19) + "║");
        plugin.getLogger().info("║ Chunks: " + padRight(String.valueOf(chunkCount), 24) + "║");
        plugin.getLogger().info("║ Time: " + padRight(elapsed + "ms", 26) + "║");
        plugin.getLogger().info("╚════════════════════════════════════════╝");

        plugin.getMessageManager().broadcast("regen-complete", Map.of("arena", arenaName), null);

        // Map.of accepts at most ten key-value pairs, and this map uses all ten.
        Map<String, String> statsPlaceholders = Map.of(
            "arena", arenaName,
            "world", worldName,
            "pos1", pos1,
            "pos2", pos2,
            "stored_blocks", formatNumber(totalBlocks),
            "regen_blocks", formatNumber(processedBlocks),
            "chunks", String.valueOf(chunkCount),
            "save_time", String.valueOf(saveTime),
            "regen_time", String.valueOf(elapsed),
            "total_time", String.valueOf(elapsed)
        );
        plugin.getMessageManager().broadcast("regen-stats", statsPlaceholders, "obralix.notify");

        plugin.getBossBarManager().removeRegenBar(arenaName);
        // Existing titles and action bars are cleared for every online player before the
        // completion title is sent.
        plugin.getServer().getOnlinePlayers().forEach(p -> {
            plugin.getMessageManager().clearTitle(p);
            p.sendActionBar(net.kyori.adventure.text.Component.empty());
        });

        if (plugin.getConfigManager().isTitlesEnabled()) {
            net.kyori.adventure.text.Component titleComp = plugin.getMessageManager().parse("<green><bold>✓ DONE!");
            net.kyori.adventure.text.Component subComp   = plugin.getMessageManager().parse("<gray>Arena is ready");
            plugin.getServer().getOnlinePlayers().forEach(p ->
                    plugin.getMessageManager().sendTitleDirect(p, titleComp, subComp));
        }
        if (plugin.getConfigManager().isSoundsEnabled()) {
            plugin.getServer().getOnlinePlayers().forEach(p ->
                    p.playSound(p.getLocation(), org.bukkit.Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 1.0f));
        }
        // Saved after the last-regeneration time and count were updated at the top of this method.
        plugin.getArenaManager().saveArena(arena);

        // Removing the task and the lock lets the next startRegeneration for this arena go ahead.
        String normalized = arenaName.toLowerCase(Locale.ROOT);
        activeTasks.remove(normalized);
        scheduledTasks.remove(normalized);
        regenerationLocks.remove(normalized);
        lowTpsPausedArenas.remove(normalized);
    }

    /**
     * Compares sampled world blocks with the snapshot's block data and returns the mismatch count;
     * an exception while checking a block counts as one mismatch, and a missing snapshot or world
     * returns Integer.MAX_VALUE.
     */
    private int verifyRestoredBlocks(ArenaSnapshot snapshot, int maxChecks) {
        if (snapshot == null) {
            return Integer.MAX_VALUE;
        }
        World world = plugin.getServer().getWorld(snapshot.getWorldName());
        if (world == null) {
            return Integer.MAX_VALUE;
        }
        int mismatches = 0;
        int checks = 0;
        int totalBlocks = snapshot.getBlockCount();
        int limit;
        // As numbers: 10,000 blocks give 500 checks, 2,000 blocks give 200, and 400 blocks give
        // all 400.
        if (maxChecks <= 0) {
            // SAFETY: if snapshot is <= 500 blocks, verify ALL blocks for guarantee
            // Otherwise use 5% with minimum 200 blocks for large builds
            limit = totalBlocks <= 500 ? totalBlocks : Math.min(totalBlocks, Math.max(200, totalBlocks / 20));
        } else {
            limit = Math.min(totalBlocks, maxChecks);
        }
        // Indices are spaced evenly: 1,000 blocks with a limit of 200 give step 5, checking 0, 5,
        // ..., 995. Integer division can round the step down, so 350 blocks with a limit of 200
        // give step 1 and only the first 200 are checked.
        int step = Math.max(1, totalBlocks / limit);
        for (int index = 0; index < totalBlocks && checks < limit; index += step) {
            BlockSnapshot bs = snapshot.getBlocks().get(index);
            int worldX = snapshot.getOriginX() + bs.relX();
            int worldY = snapshot.getOriginY() + bs.relY();
            int worldZ = snapshot.getOriginZ() + bs.relZ();
            try {
                Block block = world.getBlockAt(worldX, worldY, worldZ);
                if (!block.getBlockData().equals(bs.blockData())) {
                    mismatches++;
                    // Only the first five mismatches are logged, while all of them are counted.
                    if (mismatches <= 5) {
                        plugin.getLogger().warning(String.format(
                                "ObraLix[debug] mismatch at %d,%d,%d - expected %s got %s",
                                worldX, worldY, worldZ,
                                bs.blockData().getAsString(),
                                block.getBlockData().getAsString()
                        ));
                    }
                }
            } catch (Throwable t) {
                mismatches++;
                if (mismatches <= 5) {
                    plugin.getLogger().warning("ObraLix[debug] failed to verify block at " + worldX + "," + worldY + "," + worldZ + ": " + t.getMessage());
                }
            }
            checks++;
        }
        // The success log is written only when nothing mismatched; with no checks at all it omits
        // the count.
        if (mismatches == 0) {
            if (checks <= 0) {
                plugin.getLogger().info("ObraLix[debug] regeneration validation complete");
            } else {
                plugin.getLogger().info("ObraLix[debug] regeneration validation complete for " + checks + " blocks");
            }
        }
        return mismatches;
    }

    private int calculateChunkCount(Arena arena) {
        // Shifting right by 4 divides by 16 rounding toward negative infinity, so block -1 falls
        // in chunk -1 and block 15 in chunk 0.
        int minChunkX = arena.getMinX() >> 4;
        int maxChunkX = arena.getMaxX() >> 4;
        int minChunkZ = arena.getMinZ() >> 4;
        int maxChunkZ = arena.getMaxZ() >> 4;
        // Counts X chunks times Z chunks; X from 0 to 40 covers chunks 0 to 2 and Z from -5 to 10
        // covers -1 to 0, giving 3 × 2 = 6.
        return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
    }

    /**
     * Resends each chunk in the arena's X/Z span to clients, using the arena's world name; an
     * error on one chunk is ignored so the rest are still refreshed.
     */
    private void refreshArenaChunks(Arena arena) {
        World world = plugin.getServer().getWorld(arena.getWorldName());
        if (world == null) return;
        int minChunkX = arena.getMinX() >> 4;
        int maxChunkX = arena.getMaxX() >> 4;
        int minChunkZ = arena.getMinZ() >> 4;
        int maxChunkZ = arena.getMaxZ() >> 4;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                try {
                    world.refreshChunk(cx, cz);
                } catch (Throwable ignored) {}
            }
        }
    }

    private String formatNumber(long num) {
        if (num < 1000) return String.valueOf(num);
        // Picks a power-of-1000 unit from the number of digits. For example, 1500 has four digits,
        // so z = 1 and the result is "1.5 K", and 1,000,000 shows as "1.0 M". Values below 1000,
        // including negatives, are returned unchanged.
        int z = (int) (Math.log10(num) / 3);
        // z picks a character from the unit string; index 0 is never reached because values under
        // 1000 return early.
        return String.format("%.1f %c", num / Math.pow(1000, z), " KMBTPE".charAt(z));
    }

    /**
     * Left-justifies s with trailing spaces and always returns exactly n characters:
     * padRight("arena", 8) gives "arena   " and padRight("longarena", 4) gives "long".
     */
    private String padRight(String s, int n) {
        return String.format("%-" + n + "s", s).substring(0, Math.min(n, s.length() + Math.max(0, n - s.length())));
    }

    // ── Cleanup ────────────────────────────────────────────────────────────

    private void cleanupTask(String arenaName) {
        // Cancels whichever timer is stored, marks the task CANCELLED so a timer still running
        // stops on its next run, and releases the lock, pause marker and boss bar. The arena's
        // regenerating flag is left to the caller.
        String normalized = arenaName.toLowerCase(Locale.ROOT);
        BukkitTask task = scheduledTasks.remove(normalized);
        if (task != null) task.cancel();
        RegenerationTask activeTask = activeTasks.remove(normalized);
        if (activeTask != null) activeTask.setState(RegenerationTask.State.CANCELLED);
        regenerationLocks.remove(normalized);
        lowTpsPausedArenas.remove(normalized);
        plugin.getBossBarManager().removeRegenBar(arenaName);
    }

    // ── Public API ─────────────────────────────────────────────────────────

    public void cancelRegeneration(String arenaName) {
        // The task is looked up by lowercased name, while getArena receives the name as passed.
        RegenerationTask task = activeTasks.get(arenaName.toLowerCase());
        if (task != null) task.setState(RegenerationTask.State.CANCELLED);
        Arena arena = plugin.getArenaManager().getArena(arenaName);
        if (arena != null) arena.setRegenerating(false);
        cleanupTask(arenaName);
    }

    public void cancelAll() {
        // Keys are copied first because cancelRegeneration removes entries from activeTasks during
        // the loop.
        new ArrayList<>(activeTasks.keySet()).forEach(this::cancelRegeneration);
    }

    /**
     * A task that is COMPLETE or CANCELLED but not yet removed counts as not regenerating.
     */
    public boolean isRegenerating(String arenaName) {
        RegenerationTask task = activeTasks.get(arenaName.toLowerCase());
        return task != null
                && task.getState() != RegenerationTask.State.COMPLETE
                && task.getState() != RegenerationTask.State.CANCELLED;
    }

    public RegenerationTask getTask(String arenaName) {
        return activeTasks.get(arenaName.toLowerCase());
    }

    /**
     * Both return read-only views of the live map, so they reflect later additions and removals.
     */
    public Collection<RegenerationTask> getAllTasks() { return Collections.unmodifiableCollection(activeTasks.values()); }
    public Map<String, RegenerationTask> getActiveTasks() { return Collections.unmodifiableMap(activeTasks); }

    public void stopAllTasksForArena(String arenaName) {
        String normalized = arenaName.toLowerCase(Locale.ROOT);
        // After cancelRegeneration, any scheduled or active entry still left under the normalized
        // key is removed and cancelled as well.
        cancelRegeneration(normalized);
        BukkitTask scheduledTask = scheduledTasks.remove(normalized);
        if (scheduledTask != null && !scheduledTask.isCancelled()) {
            scheduledTask.cancel();
        }
        RegenerationTask task = activeTasks.remove(normalized);
        if (task != null) {
            task.setState(RegenerationTask.State.CANCELLED);
        }
        plugin.getLogger().info("All tasks stopped for arena '" + arenaName + "'.");
    }
}
