/*
 * Wraps the plugin's main config.yml and a separate messages.yml and gives typed getters for
 * voting, regeneration, storage, auto-regeneration, spawn, wand and performance settings. The
 * constructor calls load once, and load can be called again to reread both files from disk. Each
 * getter reads the current config at call time, so a reload changes what later calls return. When
 * a key is missing or not of the asked type, the getter returns the literal second argument.
 * Message lookups add a prefix unless the key starts with console-.
 */
package dev.obralix.managers;

import dev.obralix.ObraLix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {

    private final ObraLix plugin;
    /**
     * Replaced on every load; all setting getters read through this field.
     */
    private FileConfiguration config;
    private FileConfiguration messages;
    /**
     * Kept so that saveMessages writes to the same file that load read.
     */
    private File messagesFile;

    public ConfigManager(ObraLix plugin) {
        this.plugin = plugin;
        // Loading here means config and messages are set before any getter can be called.
        load();
    }

    /**
     * Load or reload all configuration files.
     */
    public void load() {
        // saveDefaultConfig writes the bundled config.yml only when none exists, and reloadConfig
        // then rereads it, so edits made while the server runs are picked up.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        config = plugin.getConfig();

        // Load messages.yml
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        // The bundled copy is written only on first run; with false, saveResource does not
        // overwrite a file the user has edited.
        if (!messagesFile.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        // A new object is built on each load, so a FileConfiguration returned earlier by
        // getMessages still holds the old text.
        messages = YamlConfiguration.loadConfiguration(messagesFile);

        // Set default messages if missing
        InputStream defaultMessages = plugin.getResource("messages.yml");
        // getResource gives null when the jar has no such entry; then no defaults are attached.
        if (defaultMessages != null) {
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultMessages, StandardCharsets.UTF_8));
            // The bundled file becomes the defaults section only in memory; none of its keys are
            // written into messagesFile.
            messages.setDefaults(defaultConfig);
        }

        // Ensure directories exist
        new File(plugin.getDataFolder(), "arenas").mkdirs();
        new File(plugin.getDataFolder(), "schematics").mkdirs();
        new File(plugin.getDataFolder(), "data").mkdirs();
    }

    /**
     * Save the messages.yml file.
     */
    public void saveMessages() {
        try {
            // Writes the in-memory messages, including values set since load, back to disk; an
            // IOException is logged and not rethrown.
            messages.save(messagesFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save messages.yml: " + e.getMessage());
        }
    }

    // ========== Voting ==========

    public int getRequiredVotes() {
        return config.getInt("voting.required-votes", 5);
    }

    public int getVoteExpiry() {
        return config.getInt("voting.vote-expiry", 120);
    }

    public int getVoteCooldown() {
        return config.getInt("voting.vote-cooldown", 30);
    }

    public boolean isOneVotePerSession() {
        return config.getBoolean("voting.one-vote-per-session", true);
    }

    public boolean isVoteBossbarEnabled() {
        return config.getBoolean("voting.bossbar.enabled", true);
    }

    public int getVoteBossbarDuration() {
        return config.getInt("voting.bossbar.duration", 10);
    }

    // ========== Regeneration ==========

    public int getCountdown() {
        return config.getInt("regeneration.countdown", 5);
    }

    public int getBlocksPerTick() {
        return config.getInt("regeneration.blocks-per-tick", 500);
    }

    public double getMinTps() {
        return config.getDouble("regeneration.min-tps", 18.0);
    }

    public int getLowTpsBlocksPerTick() {
        return config.getInt("regeneration.low-tps-blocks-per-tick", 100);
    }

    public int getBatchDelayTicks() {
        return config.getInt("regeneration.batch-delay-ticks", 1);
    }

    public boolean isSkipAirBlocks() {
        return config.getBoolean("regeneration.skip-air-blocks", true);
    }

    public boolean isDisablePhysics() {
        return config.getBoolean("regeneration.disable-physics", true);
    }

    public boolean isBossbarEnabled() {
        return config.getBoolean("regeneration.effects.bossbar", true);
    }

    public boolean isActionbarEnabled() {
        return config.getBoolean("regeneration.effects.actionbar", true);
    }

    public boolean isTitlesEnabled() {
        return config.getBoolean("regeneration.effects.titles", true);
    }

    public boolean isSoundsEnabled() {
        return config.getBoolean("regeneration.effects.sounds", true);
    }

    public boolean isRefreshSnapshotEnabled() {
        return config.getBoolean("regeneration.refresh-snapshot", true);
    }

    public boolean isArenaLockingEnabled() {
        return config.getBoolean("regeneration.lock-arena", true);
    }

    public long getMaxBlocksLimit() {
        // Read as a long so limits above the int range can be configured.
        return config.getLong("regeneration.max-blocks-limit", 10_000_000L);
    }

    public int getRegenerationWatchdogTicks() {
        return config.getInt("regeneration.watchdog-ticks", 120);
    }

    // ========== Storage ==========

    public boolean isPersistSnapshotsEnabled() {
        return config.getBoolean("storage.persist-snapshots", true);
    }

    // ========== Auto Regeneration ==========

    public boolean isAutoRegenerationEnabled() {
        return config.getBoolean("auto-regeneration.enabled", true);
    }

    public int getDefaultAutoRegenInterval() {
        return config.getInt("auto-regeneration.default-interval", 10);
    }

    /**
     * Per-arena override: with default-interval 10 and intervals.foo set to 30, arena foo gets 30
     * and every other arena gets 10.
     */
    public int getArenaAutoRegenInterval(String arenaName) {
        int defaultInterval = getDefaultAutoRegenInterval();
        // The arena name is used as a path segment exactly as given, so its case must match the
        // YAML key, and a dot in the name is read as a nested path.
        return config.getInt("auto-regeneration.intervals." + arenaName, defaultInterval);
    }

    // ========== Spawn ==========

    public boolean isUseGlobalSpawn() {
        return config.getBoolean("spawn.use-global-spawn", true);
    }

    public boolean isBlockEntryDuringRegen() {
        return config.getBoolean("spawn.block-entry-during-regen", true);
    }

    public boolean isSafeTeleport() {
        return config.getBoolean("spawn.safe-teleport", true);
    }

    // ========== Wand ==========

    public String getWandMaterial() {
        return config.getString("wand.material", "GOLDEN_AXE");
    }

    public String getWandName() {
        return config.getString("wand.name", "<gold><bold>ObraLix Wand");
    }

    // ========== Performance ==========

    public boolean isPerformanceMonitorEnabled() {
        return config.getBoolean("performance.enabled", true);
    }

    public int getPerformanceCheckInterval() {
        return config.getInt("performance.check-interval", 20);
    }

    public int getAutoSaveInterval() {
        return config.getInt("storage.auto-save", 300);
    }

    // ========== Messages ==========

    /**
     * Get a raw message string with prefix applied (keys starting with "console-" get no prefix).
     */
    public String getMessage(String key) {
        // The prefix is joined with no separator: with prefix "<gold>OL " and vote-cast "Voted!",
        // the result is "<gold>OL Voted!".
        String prefix = messages.getString("prefix", "[ObraLix] ");
        // When getString finds nothing for the key, the red placeholder names it, e.g.
        // "<red>Missing message: foo".
        String msg = messages.getString(key, "<red>Missing message: " + key);
        // Keys starting with console- skip the prefix; their text is returned unchanged.
        if (key.startsWith("console-")) {
            return msg;
        }
        return prefix + msg;
    }

    /**
     * Get a raw message string without prefix.
     */
    public String getRawMessage(String key) {
        // Same lookup and placeholder as getMessage, but never prefixed, whatever the key.
        return messages.getString(key, "<red>Missing message: " + key);
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public FileConfiguration getMessages() {
        return messages;
    }
}
