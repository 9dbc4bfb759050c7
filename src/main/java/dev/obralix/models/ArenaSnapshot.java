/*
 * An immutable capture of an arena's blocks, each stored as an offset from an origin point in a
 * named world and stamped with the time it was taken.
 */
package dev.obralix.models;

import java.util.List;

public class ArenaSnapshot {
    private final String arenaName;
    private final String worldName;
    private final int originX;
    private final int originY;
    private final int originZ;
    private final List<BlockSnapshot> blocks;
    private final long capturedAt;

    public ArenaSnapshot(String arenaName, String worldName, int originX, int originY, int originZ,
                        List<BlockSnapshot> blocks) {
        this.arenaName = arenaName;
        this.worldName = worldName;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // reach the snapshot; it throws NullPointerException for a null list or element.
        this.blocks = List.copyOf(blocks);
        // Capture time is taken at construction, in epoch milliseconds, and is never passed in.
        this.capturedAt = System.currentTimeMillis();
    }

    public String getArenaName() { return arenaName; }
    public String getWorldName() { return worldName; }
    public int getOriginX() { return originX; }
    public int getOriginY() { return originY; }
    public int getOriginZ() { return originZ; }
    public List<BlockSnapshot> getBlocks() { return blocks; }
    public long getCapturedAt() { return capturedAt; }
    public int getBlockCount() { return blocks.size(); }
}
