// Stand-in for the Bukkit server, not the real one: players, commands, events and services of
// one process, with every message printed to standard output.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();

    public void print(String line) { System.out.println(line); }

    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return servicesManager; }

    public void registerCommand(PluginCommand command) { commands.put(command.getName(), command); }
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public Player join(Player player) {
        players.put(player.getName().toLowerCase(Locale.ROOT), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName().toLowerCase(Locale.ROOT));
    }

    /** Runs the chat listeners; a message that no listener cancels is shown as {@code <NAME> text}. */
    public AsyncPlayerChatEvent chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) print("<" + player.getName() + "> " + event.getMessage());
        return event;
    }

    /** Runs a command line without its slash; an unknown command tells the sender so. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        print("* " + sender.getName() + " ran /" + line);
        String[] words = line.trim().split("\\s+");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Completes the last word of a command line; a trailing space starts an empty word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) return new ArrayList<>();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
