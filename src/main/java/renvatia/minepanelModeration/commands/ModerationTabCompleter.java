/*
 * Offers completions only while the first argument is being typed, and picks them by the command's
 * name; any other command or position gets an empty list.
 */
package renvatia.minepanelModeration.commands;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Completes the first argument: online player names for /report, "off" for /slowmode.
 */
public class ModerationTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1) return List.of();
        // Matching is a case-insensitive prefix test, so an empty argument lists every online name
        // and also offers "off".
        String typed = args[0].toLowerCase(Locale.ROOT);
        if (command.getName().equalsIgnoreCase("report")) {
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(typed)).toList();
        }
        if (command.getName().equalsIgnoreCase("slowmode") && "off".startsWith(typed)) return List.of("off");
        return List.of();
    }
}
