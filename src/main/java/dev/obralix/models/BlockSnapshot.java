/*
 * One block's data at a position relative to an arena origin.
 */
package dev.obralix.models;

import org.bukkit.block.data.BlockData;

public record BlockSnapshot(int relX, int relY, int relZ, BlockData blockData) {
    
    /**
     * Decided by material, so any air variant counts.
     */
    public boolean isAir() {
        return blockData.getMaterial().isAir();
    }
    
    @Override
    public String toString() {
        return "BlockSnapshot{" + relX + "," + relY + "," + relZ + "=" + blockData.getMaterial() + "}";
    }
}
