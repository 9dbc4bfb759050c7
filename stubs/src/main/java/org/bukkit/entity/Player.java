// Stand-in for the Paper server: an online player. It keeps its location, permissions set by the
// console, its inventory and open inventory, and what it was sent; chat lines are printed as they
// come, titles, action bars and boss bar texts when they change.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

/**
 * A concrete class that records what the player is sent, where Bukkit's Player is an interface.
 */
public class Player implements CommandSender, OfflinePlayer, HumanEntity {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> messages = new ArrayList<>();
    private final Map<BossBar, String> bossBars = new LinkedHashMap<>();
    private Location location;
    private Inventory openInventory;
    private String title = "";
    private String actionBar = "";

    public Player(Server server, String name, boolean op, Location location) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        this.op = op;
        this.location = location;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uniqueId; }

    /** A node the console set wins; otherwise its plugin.yml default, ops having all. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : server.hasDefaultPermission(node, op);
    }

    public void setPermission(String node, boolean value) { permissions.put(node, value); }

    @Override
    public void sendMessage(Component message) {
        String text = Server.plain(message);
        messages.add(text);
        server.print(name + ": " + text);
    }

    @Override
    public void sendActionBar(Component message) {
        String text = Server.plain(message);
        if (!text.equals(actionBar) && !text.isEmpty()) server.print(name + " [actionbar] " + text);
        actionBar = text;
    }

    @Override
    public void showTitle(Title shown) {
        String text = Server.plain(shown.title()) + " | " + Server.plain(shown.subtitle());
        if (!text.equals(title)) server.print(name + " [title] " + text);
        title = text;
    }

    @Override
    public void clearTitle() {
        title = "";
    }

    @Override
    public void showBossBar(BossBar bar) {
        String text = Server.plain(bar.name());
        if (!text.equals(bossBars.put(bar, text))) server.print(name + " [bossbar] " + text);
    }

    @Override
    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
    }

    public List<String> getMessages() { return messages; }
    public List<BossBar> getBossBars() { return List.copyOf(bossBars.keySet()); }
    public String getTitle() { return title; }

    public Location getLocation() { return location.clone(); }

    public boolean teleport(Location destination) {
        // Always succeeds without firing PlayerTeleportEvent, which a server fires and a listener
        // may cancel.
        location = destination.clone();
        return true;
    }

    /**
     * Does nothing here, where a server plays the sound to the player.
     */
    public void playSound(Location at, Sound sound, float volume, float pitch) {
    }

    public PlayerInventory getInventory() { return inventory; }
    public Inventory getOpenInventory() { return openInventory; }

    public void openInventory(Inventory inventory) {
        // Replaces the open inventory without firing InventoryCloseEvent for the old one, which a
        // server fires.
        openInventory = inventory;
    }

    /** Closing fires InventoryCloseEvent, as it does on a server. */
    public void closeInventory() {
        Inventory closed = openInventory;
        if (closed == null) return;
        openInventory = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(this, closed));
    }
}
