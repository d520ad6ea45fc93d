// Stand-in for Bukkit's BukkitTask: a scheduled task, run once or every period ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable task;
    final long period;
    long nextTick;
    boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable task, long nextTick, long period) {
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public int getTaskId() {
        return id;
    }
}
