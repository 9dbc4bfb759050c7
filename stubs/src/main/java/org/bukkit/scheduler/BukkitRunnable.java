// Stand-in for the Paper server: a runnable that schedules and cancels itself.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Scheduling the same runnable again just replaces the kept task, where Bukkit refuses a runnable
 * already scheduled.
 */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized BukkitTask runTask(Plugin plugin) {
        return task = plugin.getServer().getScheduler().runTask(plugin, this);
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return task = plugin.getServer().getScheduler().runTaskTimer(plugin, this, delay, period);
    }

    public synchronized BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return task = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period);
    }

    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) {
        return task = plugin.getServer().getScheduler().runTaskLater(plugin, this, delay);
    }

    public synchronized void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }
}
