/*
 * Builds two chest menus, a vote menu for players and an admin panel, and turns clicks in them
 * into votes, regeneration starts, enable toggles, vote clears and config reloads. Opening a menu
 * stores a GuiSession keyed by the player's UUID that maps inventory slots to arena names. While a
 * session exists, the click listener cancels every click and resolves the raw slot through that
 * map, so only mapped slots act on arenas. Closing any inventory removes the session. Arena data,
 * vote counts, config values and text come from other managers, read through the plugin each time
 * a menu opens.
 */
package dev.obralix.managers;

import dev.obralix.ObraLix;
import dev.obralix.models.Arena;
import dev.obralix.models.RegenerationTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manages all GUI (chest inventory) interfaces for ObraLix.
 * Players get a voting GUI; admins get a management GUI.
 */
public class GUIManager implements Listener {

    private final ObraLix plugin;

    // MiniMessage titles of the two GUIs
    private static final String PLAYER_GUI_TITLE = "<gold><bold>ObraLix <gray>| Vote Menu";
    private static final String ADMIN_GUI_TITLE = "<dark_red><bold>ObraLix <gray>| Admin Panel";

    // Map each player UUID to their active GUI session
    private final Map<UUID, GuiSession> openGuiSessions = new HashMap<>();

    /**
     * Tracks an open GUI session for a player, including slot-to-arena mappings.
     */
    private static final class GuiSession {
        /**
         * Either "player" or "admin"; onInventoryClick compares against these literals to pick a
         * handler.
         */
        private final String type;
        /**
         * Only slots holding an arena get an entry, so getArenaName gives null for borders,
         * buttons, the info item and empty slots.
         */
        private final Map<Integer, String> slotArena = new HashMap<>();

        public GuiSession(String type) { this.type = type; }

        public String getType() { return type; }
        public void mapSlotToArena(int slot, String arenaName) { slotArena.put(slot, arenaName); }
        public String getArenaName(int slot) { return slotArena.get(slot); }
    }

    public GUIManager(ObraLix plugin) {
        this.plugin = plugin;
        // Registering here makes the click and close handlers live as soon as the manager is
        // built.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    // ========== Player Vote GUI ==========

    /**
     * Open the regular player voting GUI showing all arenas.
     */
    public void openPlayerGui(Player player) {
        Collection<Arena> arenas = plugin.getArenaManager().getAllArenas();
        // Rows equal arenas / 9 plus one, at least one row: 0 or 8 arenas give 9 slots and 9
        // arenas give 18. That extra row leaves room for the info item until the cap below.
        int size = Math.max(9, ((arenas.size() / 9) + 1) * 9);
        size = Math.min(size, 54); // max 6 rows

        Inventory inv = Bukkit.createInventory(null, size,
                plugin.getMessageManager().parse(PLAYER_GUI_TITLE));

        // Add arena items
        List<Arena> arenaList = new ArrayList<>(arenas);
        int required = plugin.getConfigManager().getRequiredVotes();

        GuiSession session = new GuiSession("player");

        // Arenas fill slots 0 onward in the collection's iteration order; any arenas beyond the
        // slot count are not shown.
        for (int i = 0; i < Math.min(arenaList.size(), size); i++) {
            Arena arena = arenaList.get(i);
            int voteCount = plugin.getVoteManager().getVoteCount(arena.getName());
            ItemStack item = buildArenaItem(player, arena, voteCount, required);
            inv.setItem(i, item);
            session.mapSlotToArena(i, arena.getName());
        }

        // If arena list is empty, show a placeholder
        if (arenas.isEmpty()) {
            ItemStack glass = createGuiItem(Material.RED_STAINED_GLASS_PANE,
                    plugin.getMessageManager().parse("<red>No arenas configured"),
                    List.of(plugin.getMessageManager().parse("<gray>Ask an admin to set up arenas.")));
            // With no arenas the menu has a single 9-slot row, so slot 4 is its centre.
            inv.setItem(4, glass);
        }

        // Info item in bottom-right
        ItemStack info = createGuiItem(Material.BOOK,
                plugin.getMessageManager().parse("<aqua>How to Vote"),
                List.of(plugin.getMessageManager().parse("<gray>Click an arena to cast your vote."),
                        plugin.getMessageManager().parse("<gray>Requires <yellow>" + required + " votes <gray>to trigger."),
                        Component.empty(),
                        plugin.getMessageManager().parse("<gray>Command: <yellow>/reg vote <arena>")));
        // The info item takes the last slot only if arenas did not reach it: 9 arenas in 18 slots
        // put it at 17, while 54 or more arenas fill every slot and leave it out.
        if (size > arenaList.size()) {
            inv.setItem(size - 1, info);
        }

        // A later open replaces any earlier session for the same player.
        openGuiSessions.put(player.getUniqueId(), session);
        player.openInventory(inv);
    }

    /**
     * Build an ItemStack representing an arena in the player GUI.
     */
    private ItemStack buildArenaItem(Player player, Arena arena, int voteCount, int required) {
        Material mat;
        List<Component> lore = new ArrayList<>();

        // Regenerating is checked first, so an arena that is both disabled and regenerating shows
        // as regenerating.
        if (arena.isRegenerating()) {
            mat = Material.ORANGE_STAINED_GLASS_PANE;
            RegenerationTask task = plugin.getRegenerationManager().getTask(arena.getName());
            // When no task is found, progress shows 0%.
            int percent = task != null ? task.getProgressPercent() : 0;
            lore.add(plugin.getMessageManager().parse("<red>\u2699 Regenerating... <yellow>" + percent + "%"));
            lore.add(plugin.getMessageManager().parse("<gray>Please wait for completion."));
        } else if (!arena.isEnabled()) {
            mat = Material.GRAY_STAINED_GLASS_PANE;
            lore.add(plugin.getMessageManager().parse("<gray>\u23f8 Arena is disabled."));
        } else {
            mat = Material.LIME_STAINED_GLASS_PANE;
            // Vote progress bar
            String bar = buildVoteBar(voteCount, required);
            lore.add(plugin.getMessageManager().parse("<yellow>Votes: <green>" + voteCount + "<gray>/<yellow>" + required));
            lore.add(plugin.getMessageManager().parse(bar));
            lore.add(Component.empty());
            lore.add(plugin.getMessageManager().parse("<gray>Click to <green>vote for regeneration!"));
        }

        lore.add(Component.empty());
        lore.add(plugin.getMessageManager().parse("<dark_gray>Arena: <white>" + arena.getName()));
        lore.add(plugin.getMessageManager().parse("<dark_gray>Region: <white>" + arena.getBlockCount() + " blocks"));
        lore.add(plugin.getMessageManager().parse("<dark_gray>Regens: <white>" + arena.getRegenCount()));

        return createGuiItem(mat,
                plugin.getMessageManager().parse("<white><bold>" + arena.getName()),
                lore);
    }

    /**
     * Build a text-based progress bar for votes.
     */
    private String buildVoteBar(int current, int required) {
        int barLength = 10;
        // Filled cells are votes over required, scaled to 10 and rounded: 3 of 5 gives 0.6 × 10 =
        // 6 green cells and 4 grey ones.
        int filled = (int) Math.round(((double) current / required) * barLength);
        // Votes above the requirement would overfill the bar: 7 of 5 gives 14, cut to 10.
        filled = Math.min(filled, barLength);
        StringBuilder bar = new StringBuilder("<gray>[");
        for (int i = 0; i < barLength; i++) {
            bar.append(i < filled ? "<green>\u2588" : "<dark_gray>\u2588");
        }
        bar.append("<gray>]");
        return bar.toString();
    }

    // ========== Admin GUI ==========

    /**
     * Open the admin management GUI.
     */
    public void openAdminGui(Player player) {
        Collection<Arena> arenas = plugin.getArenaManager().getAllArenas();
        // At least three rows: a top border, a row of arenas and a bottom bar. 9 arenas give 27
        // slots and 10 give 36. The 54-slot cap leaves 36 arena slots.
        int size = Math.max(27, (((arenas.size() + 8) / 9) + 2) * 9);
        size = Math.min(size, 54);

        Inventory inv = Bukkit.createInventory(null, size,
                plugin.getMessageManager().parse(ADMIN_GUI_TITLE));

        List<Arena> arenaList = new ArrayList<>(arenas);
        int required = plugin.getConfigManager().getRequiredVotes();

        // Fill the top and bottom rows with black glass
        ItemStack border = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, Component.empty(), List.of());
        // The top row is slots 0–8 and the bottom row the last nine; the buttons placed later
        // overwrite two of the bottom panes.
        for (int i = 0; i < 9; i++) inv.setItem(i, border);
        for (int i = size - 9; i < size; i++) inv.setItem(i, border);

        // Place arenas in the middle rows
        GuiSession session = new GuiSession("admin");

        // size - 18 counts the middle slots, so arena i goes to slot i + 9 and at most 36 arenas
        // appear; any more are not shown.
        for (int i = 0; i < Math.min(arenaList.size(), size - 18); i++) {
            Arena arena = arenaList.get(i);
            int voteCount = plugin.getVoteManager().getVoteCount(arena.getName());
            ItemStack item = buildAdminArenaItem(arena, voteCount, required);
            inv.setItem(i + 9, item);
            session.mapSlotToArena(i + 9, arena.getName());
        }

        // Reload config item
        ItemStack reloadItem = createGuiItem(Material.COMPARATOR,
                plugin.getMessageManager().parse("<aqua>Reload Config"),
                List.of(plugin.getMessageManager().parse("<gray>Click to reload ObraLix config.")));
        // size - 5 is index 4 of the bottom row, the index handleAdminGuiClick tests to trigger a
        // reload.
        inv.setItem(size - 5, reloadItem);

        // Stats item
        ItemStack statsItem = createGuiItem(Material.PAPER,
                plugin.getMessageManager().parse("<yellow>Statistics"),
                List.of(
                        plugin.getMessageManager().parse("<gray>Arenas: <white>" + arenas.size()),
                        plugin.getMessageManager().parse("<gray>Active Regens: <white>" +
                                plugin.getRegenerationManager().getAllTasks().size()),
                        plugin.getMessageManager().parse("<gray>TPS: " +
                                plugin.getPerformanceManager().getTpsDisplay())));
        // Index 5 of the bottom row has no action; clicking it only cancels the event.
        inv.setItem(size - 4, statsItem);

        openGuiSessions.put(player.getUniqueId(), session);
        player.openInventory(inv);
    }

    private ItemStack buildAdminArenaItem(Arena arena, int voteCount, int required) {
        // Regenerating takes precedence over the enabled flag for both the material and the status
        // text.
        Material mat = arena.isRegenerating() ? Material.ORANGE_CONCRETE :
                arena.isEnabled() ? Material.GREEN_CONCRETE : Material.RED_CONCRETE;

        List<Component> lore = new ArrayList<>();
        lore.add(plugin.getMessageManager().parse("<gray>Status: " +
                (arena.isRegenerating() ? "<gold>Regenerating" :
                        arena.isEnabled() ? "<green>Enabled" : "<red>Disabled")));
        lore.add(plugin.getMessageManager().parse("<gray>Votes: <yellow>" + voteCount + "/" + required));
        lore.add(plugin.getMessageManager().parse("<gray>Region: <white>" + arena.getBlockCount() + " blocks"));
        lore.add(plugin.getMessageManager().parse("<gray>Regens: <white>" + arena.getRegenCount()));
        lore.add(Component.empty());
        lore.add(plugin.getMessageManager().parse("<yellow>Left-click: <white>Force Regenerate"));
        lore.add(plugin.getMessageManager().parse("<red>Right-click: <white>Toggle Enable/Disable"));
        lore.add(plugin.getMessageManager().parse("<aqua>Shift-click: <white>Clear Votes"));

        return createGuiItem(mat,
                plugin.getMessageManager().parse("<gold><bold>" + arena.getName()),
                lore);
    }

    // ========== GUI Click Handling ==========

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        UUID uuid = player.getUniqueId();
        GuiSession session = openGuiSessions.get(uuid);
        // Players without a session are ignored, so other inventories behave normally.
        if (session == null) return;

        // The event is cancelled before any other check, so no item can be taken or moved while a
        // menu is open, including items in the player's own inventory.
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) return;

        // Use slot-to-arena mapping to resolve the click
        int slot = event.getRawSlot();
        Inventory inv = event.getInventory();

        if ("player".equals(session.getType())) {
            handlePlayerGuiClick(player, slot, clicked, event, session);
        } else if ("admin".equals(session.getType())) {
            handleAdminGuiClick(player, slot, clicked, event, inv, session);
        }
    }

    private void handlePlayerGuiClick(Player player, int slot, ItemStack clicked, InventoryClickEvent event, GuiSession session) {
        String arenaName = session.getArenaName(slot);
        // Unmapped slots such as the info item or placeholder do nothing.
        if (arenaName == null) return;

        Arena arena = plugin.getArenaManager().getArena(arenaName);
        // The arena is looked up again by name; if none is found, the click does nothing.
        if (arena == null) return;

        // State is checked again at click time because the menu shows the state from when it
        // opened; disabled arenas get the same regen-locked message as regenerating ones.
        if (!arena.isEnabled() || arena.isRegenerating()) {
            player.sendMessage(plugin.getMessageManager().fromKey("regen-locked", Map.of("arena", arena.getName())));
            return;
        }

        // Closing fires the close event, which removes the session before the vote is cast.
        player.closeInventory();
        VoteManager.VoteResult result = plugin.getVoteManager().castVote(player, arena.getName());
        switch (result) {
            case SUCCESS -> plugin.getMessageManager().send(player, "vote-cast",
                    Map.of("arena", arena.getName(),
                           "current", String.valueOf(plugin.getVoteManager().getVoteCount(arena.getName())),
                           "required", String.valueOf(plugin.getConfigManager().getRequiredVotes())));
            case ALREADY_VOTED -> plugin.getMessageManager().send(player, "vote-already", Map.of("arena", arena.getName()));
            case ON_COOLDOWN -> plugin.getMessageManager().send(player, "vote-cooldown",
                    Map.of("time", String.valueOf(plugin.getVoteManager().getRemainingCooldown(player))));
            case ARENA_REGENERATING -> plugin.getMessageManager().send(player, "regen-locked", Map.of("arena", arena.getName()));
            // Any other result sends no message.
            default -> {}
        }
    }

    private void handleAdminGuiClick(Player player, int slot, ItemStack clicked, InventoryClickEvent event,
                                     Inventory inv, GuiSession session) {
        // Check if it's a known arena slot from session
        String arenaName = session.getArenaName(slot);
        if (arenaName == null) {
            // Check bottom bar items
            int bottomBarIndex = slot - (inv.getSize() - 9);
            if (bottomBarIndex == 4) {
                // Reload button
                player.closeInventory();
                // Only the config manager reloads here; it rereads config.yml and messages.yml.
                plugin.getConfigManager().load();
                plugin.getMessageManager().send(player, "reload-success");
            }
            return;
        }

        Arena arena = plugin.getArenaManager().getArena(arenaName);
        if (arena == null) return;

        // Shift is tested first, so a shift-right-click clears votes rather than toggling the
        // arena.
        if (event.isShiftClick()) {
            plugin.getVoteManager().clearVotes(arena.getName());
            player.sendMessage(plugin.getMessageManager().parse(
                    "<green>Cleared votes for <yellow>" + arena.getName()));
            player.closeInventory();
        } else if (event.isRightClick()) {
            arena.setEnabled(!arena.isEnabled());
            // The toggle is saved at once so that it persists.
            plugin.getArenaManager().saveArena(arena);
            player.sendMessage(plugin.getMessageManager().fromKey(
                    arena.isEnabled() ? "arena-enabled" : "arena-disabled",
                    Map.of("arena", arena.getName())));
            player.closeInventory();
            // The panel opens again two ticks later, outside this click event, and shows the new
            // state.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> openAdminGui(player), 2L);
        } else {
            // Every click that is neither shift nor right click lands here, including number-key
            // and drop clicks.
            player.closeInventory();
            if (arena.isRegenerating()) {
                plugin.getMessageManager().send(player, "regen-already",
                        Map.of("arena", arena.getName()));
                return;
            }
            plugin.getRegenerationManager().startRegeneration(arena.getName(), true, player.getName());
        }
    }

    // ========== Utilities ==========

    private ItemStack createGuiItem(Material material, Component name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta gives null for materials without meta, such as air; then the bare item is
        // returned.
        if (meta == null) return item;
        meta.displayName(name);
        // An empty list leaves the lore unset, as for the border panes.
        if (!lore.isEmpty()) {
            meta.lore(lore);
        }
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Any close, including those triggered by closeInventory in the click handlers, ends the
        // session.
        if (event.getPlayer() instanceof Player player) onPlayerCloseInventory(player);
    }

    /**
     * Removes the player's GUI session.
     */
    public void onPlayerCloseInventory(Player player) {
        // Sessions are not tied to an inventory; closing any inventory ends the session.
        openGuiSessions.remove(player.getUniqueId());
    }

    /**
     * True from an open call until the player's next inventory close.
     */
    public boolean hasOpenGui(Player player) {
        return openGuiSessions.containsKey(player.getUniqueId());
    }
}
