/*
 * Bootstraps the plug-in. onEnable builds one instance of each manager and hands most of them this
 * plug-in object, so they can reach one another through the getters below. It then wires the /reg
 * and /rg handlers, loads the stored arenas and only then starts the TPS monitor and the
 * auto-regeneration timers. onDisable stops the running work before the final synchronous save of
 * every arena, so counters changed by that work are written too.
 */
package dev.obralix;

import dev.obralix.commands.RegPlayerCommand;
import dev.obralix.commands.RgAdminCommand;
import dev.obralix.managers.ArenaManager;
import dev.obralix.managers.AutoRegenerationManager;
import dev.obralix.managers.BossBarManager;
import dev.obralix.managers.ConfigManager;
import dev.obralix.managers.FileWatcherManager;
import dev.obralix.managers.GUIManager;
import dev.obralix.managers.MessageManager;
import dev.obralix.managers.PerformanceManager;
import dev.obralix.managers.RegenerationManager;
import dev.obralix.managers.TeleportManager;
import dev.obralix.managers.VoteManager;
import dev.obralix.managers.WandManager;
import dev.obralix.placeholders.ObraLixExpansion;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plug-in entry point: creates the managers, registers /reg and /rg, loads the arenas and starts
 * the TPS monitor and the auto-regeneration timers.
 */
public class ObraLix extends JavaPlugin {

    /**
     * Each manager is created once in onEnable and kept for the plug-in's lifetime. Commands and
     * other managers reach them through the getters below, which return null if called before
     * onEnable has run.
     */
    private ConfigManager configManager;
    private MessageManager messageManager;
    private FileWatcherManager fileWatcherManager;
    private ArenaManager arenaManager;
    private VoteManager voteManager;
    private RegenerationManager regenerationManager;
    private AutoRegenerationManager autoRegenerationManager;
    private BossBarManager bossBarManager;
    private TeleportManager teleportManager;
    private PerformanceManager performanceManager;
    private GUIManager guiManager;
    private WandManager wandManager;

    @Override
    public void onEnable() {
        // ConfigManager comes first: the other managers read the config in their constructors.
        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);
        // The file watcher is the only manager built without the plug-in reference.
        fileWatcherManager = new FileWatcherManager();
        arenaManager = new ArenaManager(this);
        voteManager = new VoteManager(this);
        regenerationManager = new RegenerationManager(this);
        autoRegenerationManager = new AutoRegenerationManager(this);
        bossBarManager = new BossBarManager(this);
        teleportManager = new TeleportManager(this);
        performanceManager = new PerformanceManager(this);
        guiManager = new GUIManager(this);
        wandManager = new WandManager(this);

        // One object serves as both executor and tab completer for each command. getCommand
        // returns null for a name missing from the plug-in descriptor, so both "reg" and "rg" must
        // be declared there.
        RegPlayerCommand regCommand = new RegPlayerCommand(this);
        getCommand("reg").setExecutor(regCommand);
        getCommand("reg").setTabCompleter(regCommand);
        RgAdminCommand rgCommand = new RgAdminCommand(this);
        getCommand("rg").setExecutor(rgCommand);
        getCommand("rg").setTabCompleter(rgCommand);

        // Arenas are loaded before the monitor and the auto-regeneration timers start, so those
        // starts see the full arena set.
        arenaManager.loadAll();
        performanceManager.start();
        autoRegenerationManager.startAutoRegeneration();

        // The expansion is registered only when PlaceholderAPI is installed. Without it the
        // plug-in still enables, and placeholder text is left as typed.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new ObraLixExpansion(this).register();
        }
    }

    @Override
    public void onDisable() {
        // Running regenerations and their timers are stopped first, so no job changes an arena
        // during the save. Votes and boss bars are cleared next. The save runs synchronously and
        // last, because Bukkit cancels a plug-in's scheduled tasks once it is disabled.
        regenerationManager.cancelAll();
        autoRegenerationManager.stopAll();
        performanceManager.stop();
        voteManager.clearAll();
        bossBarManager.removeAll();
        arenaManager.saveAllSync();
    }

    public ConfigManager getConfigManager() { return configManager; }
    public MessageManager getMessageManager() { return messageManager; }
    public FileWatcherManager getFileWatcherManager() { return fileWatcherManager; }
    public ArenaManager getArenaManager() { return arenaManager; }
    public VoteManager getVoteManager() { return voteManager; }
    public RegenerationManager getRegenerationManager() { return regenerationManager; }
    public AutoRegenerationManager getAutoRegenerationManager() { return autoRegenerationManager; }
    public BossBarManager getBossBarManager() { return bossBarManager; }
    public TeleportManager getTeleportManager() { return teleportManager; }
    public PerformanceManager getPerformanceManager() { return performanceManager; }
    public GUIManager getGuiManager() { return guiManager; }
    public WandManager getWandManager() { return wandManager; }
}
