/*
 * Lets a sender with moderation.reload, console included, make ConfigManager read its settings
 * again, then confirms with the configured success text.
 */
package renvatia.minepanelModeration.commands;

import renvatia.minepanelModeration.config.ConfigManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * /moderationreload: re-reads config.yml from disk.
 */
public class ModerationReloadCommand implements CommandExecutor {

    private final JavaPlugin plugin;
    private final ConfigManager config;

    public ModerationReloadCommand(JavaPlugin plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("moderation.reload")) {
            sender.sendMessage(config.getMsgNoPermission());
            return true;
        }
        // The reply is read after the reload, so an edited success text shows up at once.
        config.reload();
        sender.sendMessage(config.getMsgReloadSuccess());
        return true;
    }
}
