// Stand-in for the Paper server: an item's name, lore, persistent data and unbreakable flag.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * A concrete class here, where Bukkit's ItemMeta is an interface; clone gives the copy its own
 * persistent data.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private boolean unbreakable;
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public List<Component> lore() { return lore; }
    public void lore(List<Component> lines) { lore = lines == null ? null : List.copyOf(lines); }
    public boolean isUnbreakable() { return unbreakable; }
    public void setUnbreakable(boolean value) { unbreakable = value; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
