/*
 * Toggles staff chat for players holding moderation.staffchat. Non-players get the usage message,
 * and the state is stored per UUID in the ChatListener shared with chat handling.
 */
package renvatia.minepanelModeration.commands;

import renvatia.minepanelModeration.config.ConfigManager;
import renvatia.minepanelModeration.listeners.ChatListener;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /staffchat: toggles whether the player's chat goes to the staff channel.
 */
public class StaffChatCommand implements CommandExecutor {

    private final ChatListener chatListener;
    private final ConfigManager config;

    public StaffChatCommand(ChatListener chatListener, ConfigManager config) {
        this.chatListener = chatListener;
        this.config = config;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) return false;
        if (!player.hasPermission("moderation.staffchat")) {
            player.sendMessage(config.getMsgNoPermission());
            return true;
        }
        // toggleStaffChat returns the new state, and true means the player's messages now go to
        // the staff channel, so the on message is sent.
        player.sendMessage(chatListener.toggleStaffChat(player.getUniqueId())
                ? config.getMsgStaffChatOn() : config.getMsgStaffChatOff());
        return true;
    }
}
