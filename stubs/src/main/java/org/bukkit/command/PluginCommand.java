// Stand-in for the Bukkit API, not the real server: a plugin.yml command with its executor and
// tab completer. When the executor returns false the sender is shown the command's usage.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage) { super(name, usage); }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        boolean handled = executor != null && executor.onCommand(sender, this, label, args);
        if (!handled && getUsage() != null) sender.sendMessage(getUsage());
        return handled;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return result == null ? new ArrayList<>() : result;
    }
}
