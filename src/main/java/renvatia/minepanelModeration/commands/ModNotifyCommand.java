/*
 * Lets a player with moderation.notify switch moderation notices off and on for themself. The
 * muted state is kept by ChatListener, which ReportCommand asks before sending each report notice.
 */
package renvatia.minepanelModeration.commands;

import renvatia.minepanelModeration.config.ConfigManager;
import renvatia.minepanelModeration.listeners.ChatListener;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /modnotify: mutes or unmutes moderation notices for the player who runs it.
 */
public class ModNotifyCommand implements CommandExecutor {

    private final ConfigManager config;
    private final ChatListener chatListener;

    public ModNotifyCommand(ConfigManager config, ChatListener chatListener) {
        this.config = config;
        this.chatListener = chatListener;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players get the usage message, because the mute is keyed by the player's UUID.
        if (!(sender instanceof Player player)) return false;
        if (!player.hasPermission("moderation.notify")) {
            player.sendMessage(config.getMsgNoPermission());
            return true;
        }
        // True from the toggle means notices are now muted.
        player.sendMessage(chatListener.toggleNotifyMute(player.getUniqueId())
                ? config.getPrefix() + " §7Moderation notices are now §cmuted§7."
                : config.getPrefix() + " §7Moderation notices are now §aunmuted§7.");
        return true;
    }
}
