// Stand-in for Bukkit's scheduler (stubs/ only, never in the plug-in jar): runs tasks on the
// server's ticks, 20 a second; a new scheduler has no tasks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskTimer(plugin, task, 1, 0);
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, tick + Math.max(1, delay), period));
    }

    /** Runs every task that is due; a repeating one comes due again after its period. */
    public void tick() {
        tick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.due > tick) continue;
            task.runnable.run();
            if (task.period > 0) task.due += task.period;
            else tasks.remove(task);
        }
    }

    private static final class Task {
        private final Runnable runnable;
        private final long period;
        private long due;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }
}
