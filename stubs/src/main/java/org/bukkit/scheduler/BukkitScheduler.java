// Stand-in for the Paper server: a scheduler driven by tick(). A task asked for after N ticks runs
// on the Nth call of tick() from now (at least the next one); a timer then runs every period
// ticks until cancelled. Asynchronous tasks run on the same ticks, one after another, so every
// run is repeatable.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * A concrete class driven by tick(), where Bukkit's BukkitScheduler is an interface run by the
 * server's own loop.
 */
public class BukkitScheduler {
    private final class Task implements BukkitTask {
        private final int id = nextId++;
        private final Plugin owner;
        private final Runnable body;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Plugin owner, Runnable body, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.due = currentTick + Math.max(1, delay);
            this.period = period;
        }

        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private final Server server;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1, period)); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return runTask(plugin, task); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return runTaskTimer(plugin, task, delay, period); }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
    }

    public void tick() {
        currentTick++;
        tasks.removeIf(t -> t.cancelled);
        List<Task> due = tasks.stream().filter(t -> t.due <= currentTick)
                .sorted(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id)).toList();
        for (Task task : due) {
            if (task.cancelled) continue;
            try {
                task.body.run();
            } catch (Throwable t) {
                server.print("[WARNING] Task #" + task.id + " for " + task.owner.getName() + " generated an exception: " + t);
                t.printStackTrace();
            }
            if (task.period > 0) task.due += task.period;
            else task.cancelled = true;
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(plugin, body, delay, period);
        tasks.add(task);
        return task;
    }
}
