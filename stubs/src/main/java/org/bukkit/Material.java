// Stand-in for the Paper server: the materials the plug-in names and common building blocks.
package org.bukkit;

public enum Material {
    AIR(0), CAVE_AIR(0), VOID_AIR(0),
    STONE(2), DIRT(2), GRASS_BLOCK(2), BEDROCK(2), COBBLESTONE(2), STONE_BRICKS(2), BRICKS(2),
    SAND(2), GRAVEL(2), SANDSTONE(2), GLASS(2), OAK_LOG(2), OAK_PLANKS(2), OAK_STAIRS(2),
    OAK_SLAB(2), OAK_FENCE(2), WHITE_WOOL(2), OBSIDIAN(2), GOLD_BLOCK(2), IRON_BLOCK(2),
    ORANGE_CONCRETE(2), GREEN_CONCRETE(2), RED_CONCRETE(2),
    RED_STAINED_GLASS_PANE(2), ORANGE_STAINED_GLASS_PANE(2), GRAY_STAINED_GLASS_PANE(2),
    LIME_STAINED_GLASS_PANE(2), BLACK_STAINED_GLASS_PANE(2),
    WATER(1), LAVA(1), TORCH(1), SHORT_GRASS(1), COMPARATOR(1),
    GOLDEN_AXE(-1), BOOK(-1), PAPER(-1);

    /** -1 an item only, 0 air, 1 a block one can walk through, 2 a solid block. */
    private final int kind;

    Material(int kind) {
        this.kind = kind;
    }

    public boolean isAir() { return kind == 0; }
    public boolean isSolid() { return kind == 2; }
    public boolean isBlock() { return kind >= 0; }
}
