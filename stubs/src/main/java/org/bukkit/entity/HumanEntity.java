// Stand-in for the Paper server: a human in the world, the one who clicks an inventory.
package org.bukkit.entity;

public interface HumanEntity {
    String getName();
}
