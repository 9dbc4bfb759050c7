package dev.obralix.models;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/**
 * Batches block placement by chunk.
 * Groups blocks into chunks and processes them together, with per-tick limits
 * on chunks and blocks.
 */
public class ChunkBasedBlockQueue {
    private final World world;
    /**
     * Chunks are served in first-queued order; a key enters chunkOrder only when its map entry is
     * first created, so it is never listed twice.
     */
    private final Map<Long, Queue<QueuedBlock>> chunkQueues = new LinkedHashMap<>();
    private final Queue<Long> chunkOrder = new LinkedList<>();
    private final Queue<QueuedBlock> retryQueue = new LinkedList<>();
    private int totalBlocks = 0;
    private int processedBlocks = 0;
    private int failedBlocks = 0;
    private int maxPacketsPerTick;
    private int maxBlocksPerTick;
    private int maxRetryAttempts = 2;

    public static class QueuedBlock {
        public int x, y, z;
        public BlockData data;
        public int retryCount;
        
        public QueuedBlock(int x, int y, int z, BlockData data) {
            this(x, y, z, data, 0);
        }
        
        public QueuedBlock(int x, int y, int z, BlockData data, int retryCount) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.data = data;
            this.retryCount = retryCount;
        }
    }

    public ChunkBasedBlockQueue(World world, int maxPacketsPerTick, int maxBlocksPerTick) {
        this.world = world;
        this.maxPacketsPerTick = maxPacketsPerTick;
        // Clamped to at least one so every batch can attempt a block.
        this.maxBlocksPerTick = Math.max(1, maxBlocksPerTick);
    }

    public void queueBlock(int x, int y, int z, BlockData data) {
        // Arithmetic shift floors toward negative infinity, so x = -1 maps to chunk -1, not 0.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        // Chunk X goes in the high 32 bits and chunk Z in the low 32. Masking Z keeps a negative
        // Z's sign bits off X. For example, block (-1, y, 20) gives chunk (-1, 1) and key
        // 0xFFFFFFFF00000001.
        long chunkKey = ((long) chunkX << 32) | ((long) chunkZ & 0xFFFFFFFFL);
        
        chunkQueues.computeIfAbsent(chunkKey, k -> {
            chunkOrder.offer(k);
            return new LinkedList<>();
        }).offer(new QueuedBlock(x, y, z, data));
        
        // Only fresh blocks are counted; retried blocks keep their original count.
        totalBlocks++;
    }

    /**
     * Move failed blocks from the retry queue back into the chunk queues.
     */
    public void retryFailedBlocks() {
        while (!retryQueue.isEmpty()) {
            QueuedBlock retry = retryQueue.poll();
            queueBlockInternal(retry.x, retry.y, retry.z, retry.data, retry.retryCount);
        }
    }

    /**
     * Internal method to queue blocks for retry.
     * Keeps the retry count and does not add to the total block count.
     */
    private void queueBlockInternal(int x, int y, int z, BlockData data, int retryCount) {
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        // Must use the same key packing as queueBlock, or retries land in a separate chunk entry.
        long chunkKey = ((long) chunkX << 32) | ((long) chunkZ & 0xFFFFFFFFL);
        
        chunkQueues.computeIfAbsent(chunkKey, k -> {
            chunkOrder.offer(k);
            return new LinkedList<>();
        }).offer(new QueuedBlock(x, y, z, data, retryCount));
    }

    /**
     * Queue a block for retry, or count it as failed once retries are used up.
     */
    private void queueForRetryOrFail(QueuedBlock qb) {
        // retryCount runs 0, 1, 2, so with maxRetryAttempts = 2 a block gets three placement
        // attempts before it counts as failed.
        if (qb.retryCount < maxRetryAttempts) {
            retryQueue.offer(new QueuedBlock(qb.x, qb.y, qb.z, qb.data, qb.retryCount + 1));
        } else {
            failedBlocks++;
        }
    }

    /**
     * Get remaining blocks, excluding processed and failed ones
     */
    public int getRemainingBlocks() {
        // Clamped so it never reports a negative number.
        return Math.max(0, totalBlocks - processedBlocks - failedBlocks);
    }

    public int processNextBatch(boolean disablePhysics) {
        int packetsProcessed = 0;
        int blocksProcessed = 0;
        // Every attempt uses one unit of this budget, whether it succeeds, fails or is queued for
        // retry.
        int blocksRemaining = maxBlocksPerTick;

        try {
            // Each chunk visit counts once against maxPacketsPerTick, even when the block budget
            // cuts it short. A value of zero or less from the constructor processes nothing; only
            // the setter clamps it.
            while (packetsProcessed < maxPacketsPerTick && !chunkOrder.isEmpty() && blocksRemaining > 0) {
                Long chunkKey = chunkOrder.peek();
                Queue<QueuedBlock> chunkQueue = chunkQueues.get(chunkKey);

                // Stale entries are dropped without counting against the packet limit.
                if (chunkQueue == null || chunkQueue.isEmpty()) {
                    chunkOrder.poll();
                    chunkQueues.remove(chunkKey);
                    continue;
                }

                while (!chunkQueue.isEmpty() && blocksRemaining > 0) {
                    QueuedBlock qb = chunkQueue.poll();

                    try {
                        // Use consistent chunk coordinate calculation (>> 4)
                        int chunkX = qb.x >> 4;
                        int chunkZ = qb.z >> 4;

                        // Check if chunk is currently loaded (quick check)
                        if (!world.isChunkLoaded(chunkX, chunkZ)) {
                            // Force load the chunk if needed
                            world.getChunkAt(chunkX, chunkZ);
                        }

                        Block block = world.getBlockAt(qb.x, qb.y, qb.z);
                        
                        if (block == null || block.getWorld() == null) {
                            // Block access failed - queue for retry or fail
                            queueForRetryOrFail(qb);
                            // A failed lookup still uses up budget, so a run of failures cannot
                            // spin forever within one call.
                            blocksRemaining--;
                            continue;
                        }

                        // Clone the queued block data
                        BlockData data = qb.data.clone();
                        
                        // Set the block data
                        block.setBlockData(data, !disablePhysics);
                        
                        // Verify placement succeeded by checking if it matches what we intended
                        boolean matches = block.getBlockData().equals(data);
                        
                        if (!matches) {
                            // This is the "didn't place" case - queue for retry or fail
                            queueForRetryOrFail(qb);
                        } else {
                            blocksProcessed++;
                        }
                        
                        blocksRemaining--;

                    } catch (Exception e) {
                        // Exception during placement - retry or fail
                        queueForRetryOrFail(qb);
                        blocksRemaining--;
                        // Logging stops once failures plus pending retries reach totalBlocks,
                        // which limits output when nearly every block is failing.
                        if (failedBlocks + retryQueue.size() < totalBlocks) {
                            System.err.println("ObraLix[debug] block placement failed at " + qb.x + "," + qb.y + "," + qb.z + ": " + e.getMessage());
                        }
                    }
                }

                // Remove processed chunk
                if (chunkQueue.isEmpty()) {
                    // A chunk left unfinished by the block budget stays at the head of chunkOrder
                    // and resumes on the next call.
                    chunkQueues.remove(chunkKey);
                    chunkOrder.poll();
                }

                packetsProcessed++;
            }

            // Once the main queue is empty, requeue failed blocks for another attempt
            if (chunkOrder.isEmpty() && !retryQueue.isEmpty()) {
                // Retries are requeued only after every chunk has drained, so fresh blocks go
                // first and retried blocks wait for a later call.
                while (!retryQueue.isEmpty()) {
                    QueuedBlock retry = retryQueue.poll();
                    queueBlockInternal(retry.x, retry.y, retry.z, retry.data, retry.retryCount);
                }
            }

        } catch (Throwable t) {
            // Errors are logged and swallowed here. Blocks placed before the error are still added
            // to processedBlocks below.
            System.err.println("ERROR: Unexpected error during block queue processing: " + t.getMessage());
            t.printStackTrace();
        }

        processedBlocks += blocksProcessed;
        return blocksProcessed;
    }

    /**
     * Set max blocks per tick.
     */
    public void setMaxBlocksPerTick(int max) {
        this.maxBlocksPerTick = Math.max(1, max);
    }

    /**
     * Get current progress (0.0 to 1.0)
     */
    public double getProgress() {
        if (totalBlocks == 0) return 1.0;
        // Failed blocks are not in the numerator, so progress can stay below 1.0 after completion.
        return (double) processedBlocks / totalBlocks;
    }

    /**
     * Check if all blocks are processed
     */
    public boolean isComplete() {
        return processedBlocks + failedBlocks >= totalBlocks && chunkOrder.isEmpty() && retryQueue.isEmpty();
    }

    /**
     * Get the number of pending blocks
     */
    public int getPendingBlocks() {
        // Includes retries that have not yet been moved back into chunk queues.
        return chunkQueues.values().stream().mapToInt(Collection::size).sum() + retryQueue.size();
    }

    /**
     * Get total blocks queued
     */
    public int getTotalBlocks() {
        return totalBlocks;
    }

    /**
     * Get blocks successfully processed
     */
    public int getProcessedBlocks() {
        return processedBlocks;
    }

    /**
     * Get blocks that failed to place
     */
    public int getFailedBlocks() {
        return failedBlocks;
    }

    /**
     * Get number of remaining chunk batches
     */
    public int getRemainingChunks() {
        return chunkOrder.size();
    }

    /**
     * Set max packets per tick
     */
    public void setMaxPacketsPerTick(int max) {
        this.maxPacketsPerTick = Math.max(1, max);
    }

    /**
     * Clear all queued blocks
     */
    public void clear() {
        chunkQueues.clear();
        chunkOrder.clear();
        retryQueue.clear();
        // Counters reset with the queues, so progress starts over from zero.
        totalBlocks = 0;
        processedBlocks = 0;
        failedBlocks = 0;
    }
}
