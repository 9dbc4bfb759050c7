package dev.obralix.managers;

import dev.obralix.ObraLix;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Creates and manages the arena selection wand.
 * Applies PersistentData tag so the wand can be reliably identified server-side.
 * Supports configurable lore. Clicking a block with the wand selects a corner.
 */
public class WandManager implements Listener {

    private final ObraLix plugin;
    private final NamespacedKey wandKey;

    public WandManager(ObraLix plugin) {
        this.plugin = plugin;
        // The key is namespaced to this plugin. Renaming it stops older wands from being
        // recognised.
        this.wandKey = new NamespacedKey(plugin, "selection_wand");
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Left-click sets corner 1 and right-click corner 2; the click is cancelled so the wand
     * neither breaks nor uses the block.
     */
    @EventHandler
    public void onWandClick(PlayerInteractEvent event) {
        if (!isWand(event.getItem()) || event.getClickedBlock() == null) return;
        Player player = event.getPlayer();
        Location loc = event.getClickedBlock().getLocation();
        boolean first = event.getAction() == Action.LEFT_CLICK_BLOCK;
        if (!first && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        event.setCancelled(true);
        if (first) plugin.getArenaManager().setPos1(player.getUniqueId(), loc);
        else plugin.getArenaManager().setPos2(player.getUniqueId(), loc);
        plugin.getMessageManager().send(player, first ? "wand-pos1" : "wand-pos2", Map.of(
            "x", String.valueOf(loc.getBlockX()),
            "y", String.valueOf(loc.getBlockY()),
            "z", String.valueOf(loc.getBlockZ())));
    }

    /**
     * Create a new selection wand ItemStack.
     */
    public ItemStack createWand() {
        String materialName = plugin.getConfigManager().getWandMaterial();
        Material material;
        try {
            // Names are matched upper-case. valueOf throws IllegalArgumentException for unknown
            // names, which falls back to GOLDEN_AXE.
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            material = Material.GOLDEN_AXE;
        }

        ItemStack wand = new ItemStack(material);
        ItemMeta meta = wand.getItemMeta();
        // Items without meta, such as air, are returned without name, tag or lore.
        if (meta == null) return wand;

        // Display name
        String wandName = plugin.getConfigManager().getWandName();
        meta.displayName(plugin.getMessageManager().parse(wandName));

        // Lore
        List<String> loreStrings = plugin.getConfigManager().getConfig().getStringList("wand.lore");
        // An empty or missing list leaves the item's lore unset.
        if (!loreStrings.isEmpty()) {
            List<Component> lore = loreStrings.stream()
                .map(s -> plugin.getMessageManager().parse(s))
                .toList();
            meta.lore(lore);
        }

        // Persistent Data Tag
        meta.getPersistentDataContainer()
            .set(wandKey, PersistentDataType.BYTE, (byte) 1);

        // Unbreakable
        meta.setUnbreakable(true);

        wand.setItemMeta(meta);
        return wand;
    }

    /**
     * Check if the ItemStack is the plugin's selection wand.
     */
    public boolean isWand(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        // Only the presence of a BYTE entry under the key is checked, not its value.
        return meta.getPersistentDataContainer().has(wandKey, PersistentDataType.BYTE);
    }

    /**
     * Give the wand to a player, placing it in main hand.
     */
    public void giveWand(Player player) {
        ItemStack wand = createWand();
        // Overwrites whatever the player held in the main hand.
        player.getInventory().setItemInMainHand(wand);
    }

    public NamespacedKey getWandKey() { return wandKey; }
}
