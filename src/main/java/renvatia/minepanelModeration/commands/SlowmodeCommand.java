/*
 * Turns chat slowmode on with a delay in seconds, or off, for senders with moderation.slowmode.
 * The setting lives in ChatListener, which holds back quick messages while slowmode is on.
 */
package renvatia.minepanelModeration.commands;

import renvatia.minepanelModeration.config.ConfigManager;
import renvatia.minepanelModeration.listeners.ChatListener;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /slowmode &lt;seconds|off&gt;: sets the delay between a player's chat messages, or turns it off.
 */
public class SlowmodeCommand implements CommandExecutor {

    private final ChatListener chatListener;
    private final ConfigManager config;

    public SlowmodeCommand(ChatListener chatListener, ConfigManager config) {
        this.chatListener = chatListener;
        this.config = config;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("moderation.slowmode")) {
            sender.sendMessage(config.getMsgNoPermission());
            return true;
        }
        // Anything but exactly one argument, a non-number or a negative number returns false, so
        // the server shows the usage.
        if (args.length != 1) return false;
        int seconds;
        try {
            // "off" in any case is read as 0, so "/slowmode off" and "/slowmode 0" both switch
            // slowmode off.
            seconds = args[0].equalsIgnoreCase("off") ? 0 : Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            return false;
        }
        if (seconds < 0) return false;
        if (seconds == 0) {
            chatListener.setSlowmode(false, 0);
            sender.sendMessage(config.getMsgSlowmodeDisabled());
        } else {
            // For example, "/slowmode 5" stores 5 and replies with {seconds} set to 5.
            chatListener.setSlowmode(true, seconds);
            sender.sendMessage(config.getMsgSlowmodeSet().replace("{seconds}", String.valueOf(seconds)));
        }
        return true;
    }
}
