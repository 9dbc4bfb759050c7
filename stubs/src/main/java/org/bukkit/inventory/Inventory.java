// Stand-in for the Paper server: a titled row of item slots.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/**
 * A concrete class here, where Bukkit's Inventory is an interface.
 */
public class Inventory {
    private final ItemStack[] items;
    private final Component title;

    public Inventory(int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }
    public Component getTitle() { return title; }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : null;
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }
}
