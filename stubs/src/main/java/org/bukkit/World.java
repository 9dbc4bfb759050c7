// Stand-in for the Paper server: a flat world held in memory. Ground is bedrock at y 0, dirt up to
// y 63 and grass at y 64; everything else is air until set.
package org.bukkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

public class World {
    private final String name;
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public BlockData getBlockData(int x, int y, int z) {
        BlockData data = blocks.get(key(x, y, z));
        if (data != null) return data.clone();
        Material ground = y > 64 || y < 0 ? Material.AIR
                : y == 64 ? Material.GRASS_BLOCK : y == 0 ? Material.BEDROCK : Material.DIRT;
        return Bukkit.createBlockData(ground);
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        getChunkAt(x >> 4, z >> 4);
        blocks.put(key(x, y, z), data.clone());
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return loadedChunks.contains(chunkKey(chunkX, chunkZ));
    }

    public void getChunkAt(int chunkX, int chunkZ) {
        loadedChunks.add(chunkKey(chunkX, chunkZ));
    }

    public boolean refreshChunk(int chunkX, int chunkZ) {
        return isChunkLoaded(chunkX, chunkZ);
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 65, 0.5);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }
}
