// Stand-in for the Bukkit API, not the real server: the static face of the one Server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    /**
     * Replaces any earlier server, unlike Bukkit, which throws when a server is already set.
     */
    public static void setServer(Server server) { Bukkit.server = server; }
    public static Server getServer() { return server; }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
}
