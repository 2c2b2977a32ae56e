/*
 * Handles the admin chat toggle for players. Non-player senders get the command's usage message,
 * and players without moderation.adminchat get the no-permission text. Everyone else flips their
 * state inside the ChatListener that is shared with chat handling.
 */
package renvatia.minepanelModeration.commands;

import renvatia.minepanelModeration.config.ConfigManager;
import renvatia.minepanelModeration.listeners.ChatListener;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /adminchat: toggles whether the player's chat goes to the admin channel.
 */
public class AdminChatCommand implements CommandExecutor {

    private final ChatListener chatListener;
    private final ConfigManager config;

    public AdminChatCommand(ChatListener chatListener, ConfigManager config) {
        this.chatListener = chatListener;
        this.config = config;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) return false;
        if (!player.hasPermission("moderation.adminchat")) {
            player.sendMessage(config.getMsgNoPermission());
            return true;
        }
        // toggleAdminChat reports the new state, and true means the player is now in admin chat,
        // which picks the on message over the off message.
        player.sendMessage(chatListener.toggleAdminChat(player.getUniqueId())
                ? config.getMsgAdminChatOn() : config.getMsgAdminChatOff());
        return true;
    }
}
