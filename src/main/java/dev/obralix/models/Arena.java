/*
 * Holds one arena's inclusive block box in a single named world, along with its enabled and
 * regenerating flags, a regeneration counter and time, an optional spawn point and a schematic
 * file name. contains, getBlockCount and getCenter derive their answers from the six bounds.
 * contains and getBlockCount treat an arena with no world name as having no region.
 */
package dev.obralix.models;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A named arena: its region (inclusive block bounds in one world), state and regeneration record.
 * The region is set once a world name is stored.
 */
public class Arena {
    private final String name;
    /**
     * New arenas start enabled, and regenerating starts false.
     */
    private boolean enabled = true;
    private boolean regenerating;
    /**
     * The world is stored by name only; hasRegion and contains compare this string, never a World
     * object.
     */
    private String worldName;
    /**
     * Bounds are inclusive on both ends. Nothing here orders them, so callers must keep each min
     * no greater than its max for contains and getBlockCount to be right.
     */
    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;
    private int regenCount;
    private long lastRegenTime;
    private Location spawnLocation;
    private String schematicFile;

    public Arena(String name) {
        this.name = name;
    }

    public boolean hasRegion() {
        // Only the world name decides this. Bounds left at 0 with a name set still count as a
        // region, while a null or empty name means none.
        return worldName != null && !worldName.isEmpty();
    }

    public boolean contains(Location location) {
        // Returns false for a null location, a location without a world, or a different world;
        // worlds are compared by name only.
        if (!hasRegion() || location == null || location.getWorld() == null
                || !worldName.equals(location.getWorld().getName())) {
            return false;
        }
        // Block coordinates are floored, so x 29.9 lies in block 29 and is inside a box ending at
        // maxX 29.
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /**
     * The number of blocks in the region, 0 without one.
     */
    public long getBlockCount() {
        if (!hasRegion()) return 0;
        // The cast widens the first factor, so the whole product is computed in long and large
        // boxes cannot overflow int. Example: 20..29, 64..66 and 20..29 give 10 * 3 * 10 = 300.
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    public Location getCenter(World world) {
        // The +1 turns the inclusive max into the far edge of its block. minX 20 and maxX 29 span
        // 20 to 30, so the centre is (20 + 29 + 1) / 2.0 = 25.0. No region check is made, so with
        // all bounds at 0 every axis gives 0.5.
        return new Location(world, (minX + maxX + 1) / 2.0, (minY + maxY + 1) / 2.0, (minZ + maxZ + 1) / 2.0);
    }

    public void incrementRegenCount() { regenCount++; }

    public String getName() { return name; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isRegenerating() { return regenerating; }
    public void setRegenerating(boolean regenerating) { this.regenerating = regenerating; }
    public String getWorldName() { return worldName; }
    public void setWorldName(String worldName) { this.worldName = worldName; }
    public int getMinX() { return minX; }
    public void setMinX(int minX) { this.minX = minX; }
    public int getMinY() { return minY; }
    public void setMinY(int minY) { this.minY = minY; }
    public int getMinZ() { return minZ; }
    public void setMinZ(int minZ) { this.minZ = minZ; }
    public int getMaxX() { return maxX; }
    public void setMaxX(int maxX) { this.maxX = maxX; }
    public int getMaxY() { return maxY; }
    public void setMaxY(int maxY) { this.maxY = maxY; }
    public int getMaxZ() { return maxZ; }
    public void setMaxZ(int maxZ) { this.maxZ = maxZ; }
    public int getRegenCount() { return regenCount; }
    public void setRegenCount(int regenCount) { this.regenCount = regenCount; }
    public long getLastRegenTime() { return lastRegenTime; }
    public void setLastRegenTime(long lastRegenTime) { this.lastRegenTime = lastRegenTime; }
    public Location getSpawnLocation() { return spawnLocation; }
    public void setSpawnLocation(Location spawnLocation) { this.spawnLocation = spawnLocation; }
    public String getSchematicFile() { return schematicFile; }
    public void setSchematicFile(String schematicFile) { this.schematicFile = schematicFile; }
}
