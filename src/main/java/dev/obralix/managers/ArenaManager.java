package dev.obralix.managers;

import dev.obralix.ObraLix;
import dev.obralix.models.Arena;
import dev.obralix.models.ArenaSnapshot;
import dev.obralix.models.BlockSnapshot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Orchestrates arena lifecycle and persistence.
 *
 * <p>
 * Responsibilities:
 * - Create / load / save / delete arenas and schematic metadata
 * - Capture world snapshots on the main server thread
 * - Manage selections from the wand
 * - Provide thread-safe access to arena/snapshot maps for runtime
 * components
 *
 * <p>
 * Threading rules:
 * - World block reads are performed on the main server thread (Bukkit
 * safe)
 * - Arena config saves may run asynchronously; schematic file IO runs as part
 * of the snapshot capture on the main thread
 *
 * <p>
 * Implementation notes:
 * - Lightweight synchronization is used to avoid duplicate concurrent
 * snapshot captures.
 */
public class ArenaManager {

    /**
     * Keys in this map and in snapshots are always lowercased with Locale.ROOT, so every lookup
     * must normalize the same way.
     */
    private final ObraLix plugin;
    private final Map<String, Arena> arenas = new ConcurrentHashMap<>();
    private final Map<String, ArenaSnapshot> snapshots = new ConcurrentHashMap<>();
    /**
     * Holds the lowercased names of arenas whose capture is queued or running; captureSnapshot
     * claims an entry and its task releases it.
     */
    private final Set<String> snapshotCaptureLocks = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Location> wandPos1 = new HashMap<>();
    private final Map<UUID, Location> wandPos2 = new HashMap<>();
    private File arenasFolder;

    /**
     * Create manager and start periodic autosave if configured.
     */
    public ArenaManager(ObraLix plugin) {
        this.plugin = plugin;
        this.arenasFolder = new File(plugin.getDataFolder(), "arenas");
        this.arenasFolder.mkdirs();

        // The timer multiplies by 20 ticks per second, so this value is in seconds; for example,
        // 300 gives a period of 6000 ticks.
        int autoSaveInterval = plugin.getConfigManager().getAutoSaveInterval();
        if (autoSaveInterval > 0) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    // This runs off the main thread and only schedules one further async save per
                    // arena.
                    saveAll();
                }
            }.runTaskTimerAsynchronously(plugin, autoSaveInterval * 20L, autoSaveInterval * 20L);
        }
    }

    /**
     * Create a new empty arena and register it.
     *
     * @param name arena name (case-insensitive)
     * @return the created arena
     */
    public Arena createArena(String name) {
        // Locale.ROOT keeps the key the same on every server locale, so names with letters such as
        // "I" never map to different keys.
        final String normalizedName = name.toLowerCase(java.util.Locale.ROOT);
        Arena arena = new Arena(normalizedName);
        // An existing arena with the same name is replaced without warning.
        arenas.put(normalizedName, arena);
        return arena;
    }

    /**
     * Check whether an arena exists in memory.
     *
     * @param name arena name
     * @return true if loaded
     */
    public boolean arenaExists(String name) {
        return arenas.containsKey(name.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Get an arena by name.
     *
     * @param name arena name
     * @return Arena or null
     */
    public Arena getArena(String name) {
        return arenas.get(name.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Get all loaded arenas.
     *
     * @return unmodifiable collection of arenas
     */
    public Collection<Arena> getAllArenas() {
        // This is a read-only view backed by the live map, so it reflects later adds and removes
        // while it is held.
        return Collections.unmodifiableCollection(arenas.values());
    }

    /**
     * Count of loaded arenas.
     *
     * @return number of arenas
     */
    public int getArenaCount() {
        return arenas.size();
    }

    /**
     * Remove an arena and delete its persisted config (best-effort).
     * Also cleans up snapshots and related tasks.
     *
     * <p>
     * File deletion is attempted synchronously; failures are not
     * fatal and are logged for diagnosis.
     */
    public void removeArena(String name) {
        final String normalizedName = name.toLowerCase(java.util.Locale.ROOT);
        // Only the caller that gets a non-null result runs the cleanup, so concurrent removals do
        // it once.
        Arena arena = arenas.remove(normalizedName);
        if (arena != null) {
            // Stop running regeneration tasks for this arena first.
            plugin.getRegenerationManager().stopAllTasksForArena(normalizedName);

            // Stop any scheduled auto-regen timers related to this arena.
            plugin.getAutoRegenerationManager().stopArenaAutoRegen(normalizedName);

            // Remove stored snapshot.
            snapshots.remove(normalizedName);

            // Remove any boss bar bound to this arena.
            plugin.getBossBarManager().removeRegenBar(normalizedName);

            // Attempt to delete the persisted YAML config file.
            File file = new File(arenasFolder, normalizedName + ".yml");
            if (file.exists()) {
                if (!file.delete()) {
                    plugin.getLogger().warning("Failed to delete arena config file: " + file.getAbsolutePath());
                }
            }

            // Logs the name as the caller passed it, not the normalized key.
            plugin.getLogger().info("Arena '" + name + "' deleted and all associated tasks cleaned up.");
        }
    }

    /**
     * Record the wand first position for a player.
     */
    public void setPos1(UUID playerId, Location loc) {
        // Stores a copy so later changes to the caller's Location do not move the stored corner.
        wandPos1.put(playerId, loc.clone());
    }

    /**
     * Record the wand second position for a player.
     */
    public void setPos2(UUID playerId, Location loc) {
        wandPos2.put(playerId, loc.clone());
    }

    /**
     * Get the recorded wand pos1 for a player.
     */
    public Location getPos1(UUID playerId) {
        return wandPos1.get(playerId);
    }

    /**
     * Get the recorded wand pos2 for a player.
     */
    public Location getPos2(UUID playerId) {
        return wandPos2.get(playerId);
    }

    /**
     * Whether the player has both wand positions set.
     */
    public boolean hasSelection(UUID playerId) {
        return wandPos1.containsKey(playerId) && wandPos2.containsKey(playerId);
    }

    /**
     * Clear wand selection for player.
     */
    public void clearSelection(UUID playerId) {
        wandPos1.remove(playerId);
        wandPos2.remove(playerId);
    }

    /**
     * Apply a selection to an arena: updates the arena bounds.
     *
     * @return true if a valid selection existed and was applied
     */
    public boolean applySelection(UUID playerId, Arena arena) {
        if (!hasSelection(playerId)) {
            return false;
        }
        Location p1 = wandPos1.get(playerId);
        Location p2 = wandPos2.get(playerId);

        // A Location may carry no world, and bounds without one cannot be applied.
        if (p1.getWorld() == null || p2.getWorld() == null) {
            return false;
        }

        // Both corners must be in the same world; worlds are compared by name.
        if (!p1.getWorld().getName().equals(p2.getWorld().getName())) {
            return false;
        }

        arena.setWorldName(p1.getWorld().getName());
        // Taking the min and max makes corner order irrelevant. For example, x=10 and x=-5 give
        // minX=-5 and maxX=10. Bounds are inclusive, matching the <= loops in captureSnapshot.
        arena.setMinX(Math.min(p1.getBlockX(), p2.getBlockX()));
        arena.setMinY(Math.min(p1.getBlockY(), p2.getBlockY()));
        arena.setMinZ(Math.min(p1.getBlockZ(), p2.getBlockZ()));
        arena.setMaxX(Math.max(p1.getBlockX(), p2.getBlockX()));
        arena.setMaxY(Math.max(p1.getBlockY(), p2.getBlockY()));
        arena.setMaxZ(Math.max(p1.getBlockZ(), p2.getBlockZ()));

        return true;
    }

    /**
     * Returns true if a snapshot capture is currently in progress for the arena.
     *
     * @param arenaName arena name
     * @return true if capture lock present
     */
    public boolean isSnapshotCaptureInProgress(String arenaName) {
        // Unlike the other lookups here, this one accepts null and returns false.
        return arenaName != null && snapshotCaptureLocks.contains(arenaName.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Capture a world snapshot for the given arena.
     *
     * <p>
     * Threading and behavior:
     * - The block reads are performed on the main server thread via
     * a BukkitRunnable scheduled with runTask(...) to ensure Bukkit safety.
     * - If enabled, the snapshot is also written to a schematic file in the same
     * task.
     * - The completion callback is scheduled on the main thread.
     * - Locking prevents multiple concurrent captures for the same arena.
     *
     * @param arena      arena to capture
     * @param onComplete optional callback executed on main thread when finished
     */
    public void captureSnapshot(Arena arena, Runnable onComplete) {
        final String arenaName = arena.getName().toLowerCase(java.util.Locale.ROOT);

        // Prevent duplicate concurrent captures for same arena.
        if (!snapshotCaptureLocks.add(arenaName)) {
            // Set.add checks and claims in one atomic step, so a second request is refused while
            // the first is still queued, not only while it runs.
            plugin.getLogger().warning("Snapshot capture already in progress for arena '" + arenaName + "'.");
            return;
        }

        // Capture geometry values locally for thread-safety.
        final String worldName = arena.getWorldName();
        // Bounds and the skip-air flag are read now, at call time; arena edits made before the
        // task runs do not affect this capture.
        final int minX = arena.getMinX();
        final int minY = arena.getMinY();
        final int minZ = arena.getMinZ();
        final int maxX = arena.getMaxX();
        final int maxY = arena.getMaxY();
        final int maxZ = arena.getMaxZ();
        final boolean skipAir = plugin.getConfigManager().isSkipAirBlocks();

        // Perform block reads and persistence on the main thread.
        new BukkitRunnable() {
            @Override
            public void run() {
                // This runs on the main server thread.
                try {
                    World world = plugin.getServer().getWorld(worldName);
                    if (world == null) {
                        plugin.getLogger().severe("World '" + worldName + "' not found for arena " + arenaName);
                        // The finally block still releases the lock, and onComplete is not run.
                        return;
                    }

                    long start = System.currentTimeMillis();
                    java.util.List<BlockSnapshot> blockSnapshots = new java.util.ArrayList<>();

                    // Every block in the inclusive box is read in one tick. For example, bounds
                    // spanning 10×5×10 mean 500 reads.
                    for (int x = minX; x <= maxX; x++) {
                        for (int y = minY; y <= maxY; y++) {
                            for (int z = minZ; z <= maxZ; z++) {
                                Block block = world.getBlockAt(x, y, z);
                                if (!skipAir || !block.getType().isAir()) {
                                    // Coordinates are stored relative to the min corner, so the
                                    // snapshot's origin plus the offset gives the world position.
                                    blockSnapshots.add(new BlockSnapshot(
                                            x - minX, y - minY, z - minZ,
                                            block.getBlockData().clone()));
                                }
                            }
                        }
                    }

                    // A snapshot is empty only when skip-air is on and the box holds nothing but
                    // air. Any earlier snapshot for the arena stays in the map.
                    if (blockSnapshots.isEmpty()) {
                        plugin.getLogger().severe("ERROR: Arena '" + arenaName + "' snapshot is EMPTY! No blocks captured.");
                        snapshotCaptureLocks.remove(arenaName);
                        return;
                    }

                    final ArenaSnapshot snapshot = new ArenaSnapshot(arenaName, worldName, minX, minY, minZ, blockSnapshots);
                    // Put snapshot into memory map on main thread (we're already on main thread).
                    snapshots.put(arenaName, snapshot);

                    // Persist snapshot to disk if enabled; failures are logged.
                    try {
                        if (plugin.getConfigManager().isPersistSnapshotsEnabled()) {
                            saveSnapshotToFile(snapshot);
                        }
                    } catch (Throwable t) {
                        plugin.getLogger().warning("Failed to persist snapshot for arena '" + arenaName + "': " + t.getMessage());
                    }

                    long elapsed = System.currentTimeMillis() - start;
                    plugin.getLogger().info(String.format("✓ Arena '%s' snapshot captured: %d blocks in %dms",
                            arenaName, blockSnapshots.size(), elapsed));

                    // Schedule completion callback on the main thread.
                    if (onComplete != null) {
                        // runTask defers the callback to a later tick, after the finally block has
                        // released the capture lock.
                        plugin.getServer().getScheduler().runTask(plugin, onComplete);
                    }
                } finally {
                    // Always remove capture lock.
                    snapshotCaptureLocks.remove(arenaName);
                }
            }
        }.runTask(plugin); // <- schedule on main server thread
    }

    /**
     * Whether a snapshot exists for arena.
     */
    public boolean hasSnapshot(String arenaName) {
        return snapshots.containsKey(arenaName.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Retrieve snapshot for an arena.
     */
    public ArenaSnapshot getSnapshot(String arenaName) {
        return snapshots.get(arenaName.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Persist arena metadata asynchronously.
     */
    public void saveArena(Arena arena) {
        // The arena's fields are read on the async thread when the task runs, not at call time. An
        // arena removed or replaced by then is not written back.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            if (arenas.get(arena.getName()) == arena) saveArenaSync(arena);
        });
    }

    /**
     * Persist arena metadata synchronously. Uses FileWatcherManager so the
     * watcher ignores this write.
     */
    public void saveArenaSync(Arena arena) {
        // The file name matches the path that removeArena deletes.
        File file = new File(arenasFolder, arena.getName().toLowerCase() + ".yml");
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("name", arena.getName());
        cfg.set("enabled", arena.isEnabled());
        cfg.set("world", arena.getWorldName());
        cfg.set("minX", arena.getMinX());
        cfg.set("minY", arena.getMinY());
        cfg.set("minZ", arena.getMinZ());
        cfg.set("maxX", arena.getMaxX());
        cfg.set("maxY", arena.getMaxY());
        cfg.set("maxZ", arena.getMaxZ());
        cfg.set("regenCount", arena.getRegenCount());
        cfg.set("lastRegen", arena.getLastRegenTime());
        cfg.set("schematic", arena.getSchematicFile());

        Location spawn = arena.getSpawnLocation();
        // Spawn keys are written only when spawn has a world; otherwise loadAll leaves spawn
        // unset.
        if (spawn != null && spawn.getWorld() != null) {
            cfg.set("spawn.world", spawn.getWorld().getName());
            cfg.set("spawn.x", spawn.getX());
            cfg.set("spawn.y", spawn.getY());
            cfg.set("spawn.z", spawn.getZ());
            cfg.set("spawn.yaw", spawn.getYaw());
            cfg.set("spawn.pitch", spawn.getPitch());
        }

        try {
            // The write is wrapped so the file watcher ignores this plugin's own change to the
            // file.
            plugin.getFileWatcherManager().runIgnoringArenaFile(arena.getName(), () -> {
                try {
                    cfg.save(file);
                } catch (IOException e) {
                    plugin.getLogger().severe("Failed to save arena '" + arena.getName() + "': " + e.getMessage());
                }
            });
        } catch (Exception e) {
            // This catches failures thrown by the wrapper itself; IOException from the save is
            // handled inside.
            plugin.getLogger().severe("Failed to save arena '" + arena.getName() + "': " + e.getMessage());
        }
    }

    /**
     * Persist all arenas asynchronously.
     */
    public void saveAll() {
        arenas.values().forEach(this::saveArena);
    }

    /**
     * Persist all arenas synchronously.
     */
    public void saveAllSync() {
        // Blocks the calling thread until every arena file is written.
        arenas.values().forEach(this::saveArenaSync);
    }

    // ==================== SCHEMATIC SAVE ====================

    /**
     * Save an ArenaSnapshot to a gzipped schematic file in dataFolder/schematics/.
     *
     * <p>
     * It uses a temporary file and atomic move when possible to reduce corruption
     * risk.
     *
     * @param snapshot snapshot to persist
     */
    private void saveSnapshotToFile(ArenaSnapshot snapshot) {
        File schemDir = new File(plugin.getDataFolder(), "schematics");
        schemDir.mkdirs();

        File out = new File(schemDir, snapshot.getArenaName().toLowerCase(java.util.Locale.ROOT) + ".schem");
        try {
            // The temp file is created in the target directory so the move stays on one
            // filesystem, which an atomic move needs.
            Path tempPath = Files.createTempFile(schemDir.toPath(),
                    snapshot.getArenaName().toLowerCase(java.util.Locale.ROOT) + "-", ".schem.tmp");
            // Write compressed data to the temp file.
            try (DataOutputStream dos = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(tempPath)))) {
                // Minimal header to support compatibility logic.
                dos.writeInt(1); // version
                // Layout: int version, UTF world, three int origin values, int count, then per
                // block three ints, a UTF material and a UTF data string. writeUTF fails on
                // strings over 65535 encoded bytes.
                dos.writeUTF(snapshot.getWorldName()); // original world name
                dos.writeInt(snapshot.getOriginX());
                dos.writeInt(snapshot.getOriginY());
                dos.writeInt(snapshot.getOriginZ());

                java.util.List<BlockSnapshot> blocks = snapshot.getBlocks();
                // The count goes first so the reader knows how many entries follow.
                dos.writeInt(blocks.size());
                for (BlockSnapshot bs : blocks) {
                    dos.writeInt(bs.relX());
                    dos.writeInt(bs.relY());
                    dos.writeInt(bs.relZ());
                    String mat = bs.blockData().getMaterial().name();
                    String data = bs.blockData().getAsString();
                    dos.writeUTF(mat);
                    dos.writeUTF(data);
                }
            }

            // Atomically move the temp file to final destination if supported.
            try {
                // ATOMIC_MOVE is not supported on every filesystem. Any failure here leads to a
                // plain replacing move.
                Files.move(tempPath, out.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable ignored) {
                // Atomic move may not be supported for all filesystem; fallback to normal move.
                Files.move(tempPath, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // Validate the saved schematic by loading it back.
            if (!out.exists() || out.length() == 0) {
                plugin.getLogger().severe("ERROR: Schematic file not created or is empty for arena '" +
                        snapshot.getArenaName() + "'");
                return;
            }

            // Reads the whole file back on the calling thread, so this doubles the IO of a save.
            ArenaSnapshot validationSnapshot = loadSnapshotFromFile(snapshot.getArenaName());
            if (validationSnapshot == null || validationSnapshot.getBlocks().isEmpty()) {
                plugin.getLogger().severe("ERROR: Schematic file for arena '" +
                        snapshot.getArenaName() + "' is corrupt or unreadable");
                // An unreadable file is removed so loadAll will not pick it up; the in-memory
                // snapshot is kept.
                out.delete();
                return;
            }

            // A count mismatch only warns, and the file is kept.
            if (validationSnapshot.getBlockCount() != snapshot.getBlocks().size()) {
                plugin.getLogger().warning("WARNING: Schematic block count mismatch for '" +
                        snapshot.getArenaName() + "': saved=" + snapshot.getBlocks().size() +
                        ", loaded=" + validationSnapshot.getBlockCount());
            }

            plugin.getLogger().info("✓ Schematic validated and saved for arena '" +
                    snapshot.getArenaName() + "' (" + snapshot.getBlocks().size() + " blocks)");
        } catch (Throwable t) {
            // Every failure stops here, so captureSnapshot's own catch sees none from this method.
            plugin.getLogger().severe("CRITICAL: Failed to save schematic for arena '" +
                    snapshot.getArenaName() + "': " + t.getMessage());
            t.printStackTrace();
        }
    }

    // ==================== SCHEMATIC LOAD ====================

    /**
     * Load an ArenaSnapshot from the schematic file if present.
     *
     * @param arenaName name of the arena
     * @return ArenaSnapshot or null if not present / failure
     */
    private ArenaSnapshot loadSnapshotFromFile(String arenaName) {
        File schem = new File(plugin.getDataFolder(), "schematics" + File.separator +
                arenaName.toLowerCase(java.util.Locale.ROOT) + ".schem");
        if (!schem.exists())
            return null;
        try {
            try (DataInputStream dis = new DataInputStream(new GZIPInputStream(new FileInputStream(schem)))) {
                int version = dis.readInt();
                // Other versions are read with the version-1 layout.
                if (version != 1) {
                    plugin.getLogger().warning("Unsupported schematic version " + version + " for arena '" +
                            arenaName + "'. Attempting load.");
                    // Continue best-effort.
                }

                String worldName = dis.readUTF();
                int ox = dis.readInt();
                int oy = dis.readInt();
                int oz = dis.readInt();

                int count = dis.readInt();
                // Math.max avoids the exception ArrayList throws for a negative capacity; a
                // negative count then reads no entries.
                java.util.List<BlockSnapshot> blocks = new java.util.ArrayList<>(Math.max(0, count));
                for (int i = 0; i < count; i++) {
                    int rx = dis.readInt();
                    int ry = dis.readInt();
                    int rz = dis.readInt();
                    String mat = dis.readUTF();
                    String data = dis.readUTF();
                    BlockData bd;
                    try {
                        // Fallback order: full data string, then the lowercased material name,
                        // then stone. Unknown blocks therefore load as stone instead of failing
                        // the whole file.
                        bd = Bukkit.createBlockData(data);
                    } catch (Throwable ex) {
                        try {
                            bd = Bukkit.createBlockData(mat.toLowerCase(java.util.Locale.ROOT));
                        } catch (Throwable ex2) {
                            bd = Bukkit.createBlockData(Material.STONE);
                        }
                    }
                    blocks.add(new BlockSnapshot(rx, ry, rz, bd));
                }
                plugin.getLogger().info("Loaded schematic for arena '" + arenaName + "' (" + blocks.size() + " blocks)");
                // The name is lowercased to match the snapshots map keys.
                return new ArenaSnapshot(arenaName.toLowerCase(java.util.Locale.ROOT), worldName, ox, oy, oz, blocks);
            }
        } catch (Throwable t) {
            // A truncated or non-gzip file ends up here and gives null.
            plugin.getLogger().severe("Failed to load schematic for arena '" + arenaName + "': " + t.getMessage());
            return null;
        }
    }

    /**
     * Load all arena YML configs into memory and attempt to load schematics.
     */
    public void loadAll() {
        // listFiles returns null if the folder is missing or cannot be read.
        File[] files = arenasFolder.listFiles((d, n) -> n.endsWith(".yml"));
        if (files == null)
            return;

        for (File file : files) {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
            String name = cfg.getString("name");
            // The arena name comes from the file contents, not the file name.
            if (name == null || name.isEmpty())
                continue;

            final String normalizedName = name.toLowerCase(java.util.Locale.ROOT);
            Arena arena = new Arena(normalizedName);
            // A missing "enabled" key counts as enabled.
            arena.setEnabled(cfg.getBoolean("enabled", true));
            arena.setWorldName(cfg.getString("world", ""));
            arena.setMinX(cfg.getInt("minX"));
            arena.setMinY(cfg.getInt("minY"));
            arena.setMinZ(cfg.getInt("minZ"));
            arena.setMaxX(cfg.getInt("maxX"));
            arena.setMaxY(cfg.getInt("maxY"));
            arena.setMaxZ(cfg.getInt("maxZ"));
            arena.setLastRegenTime(cfg.getLong("lastRegen", 0));
            arena.setRegenCount(cfg.getInt("regenCount", 0));
            arena.setSchematicFile(cfg.getString("schematic", ""));

            if (cfg.contains("spawn.world")) {
                String spawnWorld = cfg.getString("spawn.world");
                // The spawn world must already be loaded; otherwise the spawn is dropped for this
                // load.
                org.bukkit.World world = plugin.getServer().getWorld(spawnWorld != null ? spawnWorld : "");
                if (world != null) {
                    Location spawnLoc = new Location(
                            world,
                            cfg.getDouble("spawn.x"),
                            cfg.getDouble("spawn.y"),
                            cfg.getDouble("spawn.z"),
                            (float) cfg.getDouble("spawn.yaw"),
                            (float) cfg.getDouble("spawn.pitch"));
                    arena.setSpawnLocation(spawnLoc);
                }
            }

            // The map is not cleared first, so same-named entries are replaced and others stay.
            arenas.put(normalizedName, arena);
        }

        // Load schematics for each known arena and populate snapshots map.
        int loaded = 0;
        // Iterates over a copy of the keys, which are already lowercased.
        for (String name : new java.util.ArrayList<>(arenas.keySet())) {
            ArenaSnapshot snap = loadSnapshotFromFile(name);
            if (snap != null) {
                snapshots.put(name.toLowerCase(java.util.Locale.ROOT), snap);
                loaded++;
            }
        }

        plugin.getLogger()
                .info("Loaded " + arenas.size() + " arena(s) from disk (" + loaded + " schematics loaded).");
    }

    // ==================== UTILITY ====================

    /**
     * Validate an arena name (alphanumeric + underscore, 1-32 chars).
     */
    public boolean isValidName(String name) {
        // ASCII letters, digits and underscore only, with a length of 1 to 32.
        return name != null && name.matches("[a-zA-Z0-9_]{1,32}");
    }

    /**
     * Return a list of loaded arena names.
     */
    public List<String> getArenaNames() {
        return new ArrayList<>(arenas.keySet());
    }
}
