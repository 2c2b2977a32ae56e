// Stand-in for the Bukkit API, not the real server: every task runs at once on the calling thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    public void runTask(JavaPlugin plugin, Runnable task) { task.run(); }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) { task.run(); }
}
