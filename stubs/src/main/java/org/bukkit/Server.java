// Stand-in for the Paper server: the server itself. It holds one flat world named "world", the
// online players, the loaded plug-ins with their commands and permission defaults, a scheduler
// that advances only when tick() is called, and the reported TPS. Everything it shows (the log,
// chat, titles, action bars, boss bars) goes through print(), which keeps it and may echo it.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File pluginsFolder;
    private final boolean echo;
    private final List<World> worlds = List.of(new World("world"));
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final PluginManager pluginManager = new PluginManager(this);
    private final List<String> output = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String node) { return true; }
        @Override public void sendMessage(Component message) { print("CONSOLE: " + plain(message)); }
    };
    private double tps = 20.0;

    /**
     * @param workDir   the folder whose plugins/ subfolder holds each plug-in's data folder
     * @param withPapi  whether a plug-in named PlaceholderAPI is present
     * @param echo      whether printed lines also go to standard output
     */
    public Server(File workDir, boolean withPapi, boolean echo) {
        this.pluginsFolder = new File(workDir, "plugins");
        this.echo = echo;
        if (withPapi) pluginManager.addPlugin(new PlaceholderAPIPlugin(this));
    }

    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public List<World> getWorlds() { return worlds; }
    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Player getPlayer(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public CommandSender getConsoleSender() { return console; }
    public File getPluginsFolder() { return pluginsFolder; }
    public double[] getTPS() { return new double[] {tps, tps, tps}; }
    public void setTps(double tps) { this.tps = tps; }
    public List<String> getOutput() { return output; }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public void registerCommand(String label, PluginCommand command) {
        commands.put(label.toLowerCase(Locale.ROOT), command);
    }

    /** Default of a permission node from plugin.yml: true, false, op or not op; op otherwise. */
    public void setPermissionDefault(String node, String value) {
        permissionDefaults.put(node, value.toLowerCase(Locale.ROOT));
    }

    public boolean hasDefaultPermission(String node, boolean op) {
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    public Player join(String name, boolean op) {
        Player player = new Player(this, name, op, worlds.getFirst().getSpawnLocation());
        players.put(name.toLowerCase(Locale.ROOT), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        players.remove(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line such as "rg create a1" as the sender, the way a typed command is. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.strip().split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Completions for a partly typed line; text after the last space is the word being typed. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" +", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) return List.of();
        String[] args = words.length > 1 ? Arrays.copyOfRange(words, 1, words.length) : new String[] {""};
        return command.tabComplete(sender, words[0], args);
    }

    /** The player clicks a block with the held item; answers whether a listener cancelled it. */
    public boolean interact(Player player, boolean left, int x, int y, int z) {
        PlayerInteractEvent event = new PlayerInteractEvent(player,
                left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
                player.getInventory().getItemInMainHand(), worlds.getFirst().getBlockAt(x, y, z));
        pluginManager.callEvent(event);
        return event.isCancelled();
    }

    /**
     * The player clicks a raw slot of the open inventory (their own one when none is open); slots
     * past its end are the player's own. Answers whether a listener cancelled the click.
     */
    public boolean clickSlot(Player player, int slot, boolean right, boolean shift) {
        Inventory top = player.getOpenInventory() != null ? player.getOpenInventory() : player.getInventory();
        InventoryClickEvent event = new InventoryClickEvent(player, top, slot, slot < top.getSize()
                ? top.getItem(slot) : player.getInventory().getItem(slot - top.getSize()), right, shift);
        pluginManager.callEvent(event);
        return event.isCancelled();
    }

    public void tick() {
        scheduler.tick();
    }

    public void shutdown() {
        pluginManager.disablePlugins();
    }

    public void print(String line) {
        synchronized (output) {
            output.add(line);
        }
        if (echo) System.out.println(line);
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
