// Stand-in for the Bukkit API, not the real server: the console, which holds every permission.
package org.bukkit.command;

public class ConsoleCommandSender extends CommandSender {
    public ConsoleCommandSender() { super("console"); }

    @Override
    public boolean hasPermission(String permission) { return true; }
}
