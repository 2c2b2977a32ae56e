/*
 * Clears chat for everyone by flooding each online player with empty lines, then announces who did
 * it; any sender with moderation.chatclear may run it, the console included.
 */
package renvatia.minepanelModeration.commands;

import renvatia.minepanelModeration.config.ConfigManager;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * /chatclear: pushes every online player's chat out of view, then says who cleared it.
 */
public class ChatClearCommand implements CommandExecutor {

    /**
     * Enough empty lines to scroll earlier messages out of a player's visible chat area.
     */
    private static final int BLANK_LINES = 100;

    private final JavaPlugin plugin;
    private final ConfigManager config;

    public ChatClearCommand(JavaPlugin plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("moderation.chatclear")) {
            sender.sendMessage(config.getMsgNoPermission());
            return true;
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            for (int i = 0; i < BLANK_LINES; i++) p.sendMessage("");
        }
        // {staff} becomes the sender's name, which is the console's own name when run from there;
        // the notice then goes to online players only, not to the console.
        String broadcast = config.getMsgChatClearBroadcast().replace("{staff}", sender.getName());
        for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(broadcast);
        return true;
    }
}
