/*
 * Tracks the lifecycle state and progress counters of one arena regeneration. Every counter is
 * written from outside through its setter, and progress and elapsed time are worked out from those
 * values when read.
 */
package dev.obralix.models;

public class RegenerationTask {
    public enum State {
        COUNTDOWN,
        REGENERATING,
        COMPLETE,
        CANCELLED
    }

    private final String arenaName;
    private final boolean forced;
    private final String initiator;
    private State state;
    private int blocksProcessed;
    private int totalBlocks;
    private int remainingBlocks;
    private int remainingChunks;
    private int failedBlocks;
    private long startTime;

    public RegenerationTask(String arenaName, boolean forced, String initiator) {
        this.arenaName = arenaName;
        this.forced = forced;
        this.initiator = initiator;
        // New tasks start in COUNTDOWN; setState accepts any transition without checks.
        this.state = State.COUNTDOWN;
        this.blocksProcessed = 0;
        this.totalBlocks = 0;
        this.remainingBlocks = 0;
        this.remainingChunks = 0;
        this.failedBlocks = 0;
        // The clock starts at creation, so elapsed time includes the countdown unless setStartTime
        // resets it.
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Get progress as a fraction (0.0 to 1.0)
     */
    public double getProgress() {
        // A total of zero or less yields 0.0 instead of dividing by zero; for example, 250
        // processed of 1000 gives 0.25.
        if (totalBlocks <= 0) return 0.0;
        return (double) blocksProcessed / totalBlocks;
    }

    /**
     * Get progress as an integer percentage (0-100)
     */
    public int getProgressPercent() {
        // The cast truncates, so 0.999 gives 99, and 100 appears only once blocksProcessed reaches
        // totalBlocks.
        return (int) (getProgress() * 100.0);
    }

    /**
     * Get elapsed time in milliseconds
     */
    public long getElapsedMs() {
        // Measured against the current startTime, so moving it with setStartTime restarts this
        // count.
        return System.currentTimeMillis() - startTime;
    }

    // Getters and setters
    public String getArenaName() { return arenaName; }
    public boolean isForced() { return forced; }
    public String getInitiator() { return initiator; }
    public State getState() { return state; }
    public void setState(State state) { this.state = state; }
    public int getBlocksProcessed() { return blocksProcessed; }
    public void setBlocksProcessed(int blocksProcessed) { this.blocksProcessed = blocksProcessed; }
    public int getTotalBlocks() { return totalBlocks; }
    public void setTotalBlocks(int totalBlocks) { this.totalBlocks = totalBlocks; }
    public int getRemainingBlocks() { return remainingBlocks; }
    public void setRemainingBlocks(int remainingBlocks) { this.remainingBlocks = remainingBlocks; }
    public int getRemainingChunks() { return remainingChunks; }
    public void setRemainingChunks(int remainingChunks) { this.remainingChunks = remainingChunks; }
    public int getFailedBlocks() { return failedBlocks; }
    public void setFailedBlocks(int failedBlocks) { this.failedBlocks = failedBlocks; }
    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
}
