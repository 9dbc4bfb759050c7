package dev.obralix.managers;

import dev.obralix.ObraLix;

import java.util.LinkedList;
import java.util.Queue;

import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Monitors server TPS and adjusts regeneration speed dynamically.
 * TPS is averaged over recent samples, using the server's reported TPS
 * when available and a timing estimate otherwise.
 */
public class PerformanceManager {

    private final ObraLix plugin;
    /**
     * A FIFO window holding at most SAMPLE_COUNT readings.
     */
    private final Queue<Double> tpsSamples = new LinkedList<>();
    private static final int SAMPLE_COUNT = 5;

    /**
     * Starts at 20 so full speed applies until the first sample. If the monitor is disabled, it
     * stays at 20.
     */
    private double currentTps = 20.0;
    private int currentPacketsPerTick = 3;
    private BukkitTask monitorTask;

    public PerformanceManager(ObraLix plugin) {
        this.plugin = plugin;
    }

    public void start() {
        if (!plugin.getConfigManager().isPerformanceMonitorEnabled()) return;

        int interval = plugin.getConfigManager().getPerformanceCheckInterval();

        monitorTask = new BukkitRunnable() {
            // Set when the task is created, so the first elapsed value covers the initial delay.
            private long lastTick = System.currentTimeMillis();

            @Override
            public void run() {
                // Estimate TPS based on real time elapsed vs expected
                long now = System.currentTimeMillis();
                long elapsed = now - lastTick;
                lastTick = now;

                // If server is running normally, elapsed should be ~interval*50ms
                // If lagging, elapsed will be higher than expected
                double tps = 20.0;
                if (elapsed > 0) {
                    // With an interval of 20 ticks and 2000 ms elapsed, the estimate is 20 / 2.0 =
                    // 10 TPS. Faster runs are capped at 20.
                    tps = Math.min(20.0, interval / (elapsed / 1000.0));
                }

                // Prefer the server's reported TPS (won't crash if unavailable)
                try {
                    // The first element of getTPS is the one-minute average. Catching Throwable
                    // covers servers that lack the method.
                    double[] tpsArray = plugin.getServer().getTPS();
                    if (tpsArray != null && tpsArray.length > 0 && !Double.isNaN(tpsArray[0]) && tpsArray[0] > 0) {
                        tps = Math.min(20.0, Math.max(0.0, tpsArray[0]));
                    }
                } catch (Throwable ignored) {
                    // Fall back to estimated TPS
                }
                
                tpsSamples.offer(tps);
                // Samples of 20, 20, 20, 20 and 10 average to 18.
                if (tpsSamples.size() > SAMPLE_COUNT) tpsSamples.poll();

                // Average the samples
                currentTps = tpsSamples.stream().mapToDouble(Double::doubleValue).average().orElse(20.0);

                // Log if TPS is low
                double minTps = plugin.getConfigManager().getMinTps();
                // Logs on every check while the average stays below the threshold.
                if (currentTps < minTps && plugin.getConfigManager().getConfig().getBoolean("performance.log-warnings", true)) {
                    plugin.getLogger().warning(String.format(
                        "Low TPS detected: %.1f (threshold: %.1f) - Slowing regeneration.",
                        currentTps, minTps));
                }

                // Recalculate network packet aggressiveness
                updatePacketsPerTick();
            }
        }.runTaskTimer(plugin, interval, interval);
    }

    public void stop() {
        if (monitorTask != null) {
            monitorTask.cancel();
            monitorTask = null;
        }
    }

    /**
     * Get the adaptive blocks-per-tick based on current TPS.
     */
    public int getAdaptiveBlocksPerTick() {
        double minTps = plugin.getConfigManager().getMinTps();
        
        if (currentTps < minTps) {
            return plugin.getConfigManager().getLowTpsBlocksPerTick();
        }

        // Linear interpolation: blocks scale from low-tps-value at minTps to normal at 20 TPS
        int normal = plugin.getConfigManager().getBlocksPerTick();
        int low    = plugin.getConfigManager().getLowTpsBlocksPerTick();
        
        // t goes from 0.0 (at minTps) to 1.0 (at 20 TPS)
        double t = Math.max(0.0, Math.min(1.0, (currentTps - minTps) / (20.0 - minTps)));
        return (int)(low + (t * (normal - low)));
    }

    public double getCurrentTps() { return currentTps; }
    public boolean isLowTps() { return currentTps < plugin.getConfigManager().getMinTps(); }

    public String getTpsDisplay() {
        // These colour thresholds are fixed and do not follow minTps.
        if (currentTps >= 18) return "<green>" + String.format("%.1f", currentTps);
        if (currentTps >= 15) return "<yellow>" + String.format("%.1f", currentTps);
        return "<red>" + String.format("%.1f", currentTps);
    }
    /**
     * Get the adaptive packet aggressiveness based on current TPS.
     * If TPS drops, fewer block change packets are sent per tick.
     */
    public int getAdaptivePacketsPerTick() {
        double minTps = plugin.getConfigManager().getMinTps();
        
        // At extreme lag, send very few packets
        if (currentTps < minTps) {
            return 1;
        }

        // Scales up from 1 (at minTps) to 3 (at 20 TPS)
        double t = Math.max(0.0, Math.min(1.0, (currentTps - minTps) / (20.0 - minTps)));
        // Results range from 1 to 3. At t 0.5 the result is 2, and 3 needs a 20 TPS average.
        return 1 + (int)(t * 2.0);
    }
    
    /**
     * Check if network is at risk of saturation based on TPS.
     */
    public boolean isNetworkSaturated() {
        return currentTps < 16.0;
    }

    /**
     * Update the current packet limit; called whenever the monitor samples TPS.
     */
    public void updatePacketsPerTick() {
        // This is the only writer. Until the first sample, or when monitoring is off, the value
        // stays at its initial 3.
        this.currentPacketsPerTick = getAdaptivePacketsPerTick();
    }

    public int getCurrentPacketsPerTick() {
        return currentPacketsPerTick;
    }
    
    public String getDebugTpsInfo() {
        // Blocks per tick are computed live, while packets per tick are the cached value.
        return String.format("TPS: %.1f (avg), Packets/tick: %d, Blocks/tick: %d",
            currentTps, currentPacketsPerTick, getAdaptiveBlocksPerTick());
    }
}
