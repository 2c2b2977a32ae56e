/*
 * Gives staff with moderation.reports a chat view of the report queue and a way to close a report.
 * The list path counts OPEN reports, works out the page count, then fetches one page, newest
 * first, from ReportRepository. The close path parses an id and leaves it to the repository's
 * status check to decide whether anything changed. Malformed numbers return false, so the server
 * shows the usage.
 */
package renvatia.minepanelModeration.commands;

import java.util.Arrays;
import java.util.List;

import renvatia.minepanelModeration.config.ConfigManager;
import renvatia.minepanelModeration.model.Report;
import renvatia.minepanelModeration.repository.ReportRepository;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * /modreports [page] lists the open reports, ten a page; /modreports close &lt;id&gt; [notes] closes
 * one in the sender's name.
 */
public class ModReportsCommand implements CommandExecutor {

    private static final int PAGE_SIZE = 10;

    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final ReportRepository reportRepo;

    public ModReportsCommand(JavaPlugin plugin, ConfigManager config, ReportRepository reportRepo) {
        this.plugin = plugin;
        this.config = config;
        this.reportRepo = reportRepo;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("moderation.reports")) {
            sender.sendMessage(config.getMsgNoPermission());
            return true;
        }
        // The close keyword is matched before any page parsing, so "/modreports CLOSE 4" closes
        // report 4 instead of failing as a page number.
        if (args.length > 0 && args[0].equalsIgnoreCase("close")) return close(sender, args);

        int page;
        try {
            page = args.length > 0 ? Integer.parseInt(args[0]) : 1;
        } catch (NumberFormatException e) {
            return false;
        }
        // Zero or negative pages are treated as page 1.
        page = Math.max(1, page);
        int open = reportRepo.countByStatus("OPEN");
        if (open == 0) {
            sender.sendMessage(config.getPrefix() + " §7There are no open reports.");
            return true;
        }
        // Ceiling division: 23 open reports give (23 + 9) / 10 = 3 pages. A page past the last
        // still prints this header, followed by no rows.
        int pages = (open + PAGE_SIZE - 1) / PAGE_SIZE;
        sender.sendMessage(config.getPrefix() + " §7Open reports: §e" + open + " §7(page " + page + "/" + pages + ")");
        // The repository counts pages from 0, hence page - 1; null search and null server mean no
        // filter.
        List<Report> reports = reportRepo.findPaginated("OPEN", page - 1, PAGE_SIZE, null, null);
        for (Report r : reports) {
            sender.sendMessage("§e#" + r.getId() + " §f" + r.getReportedName() + " §7by §f" + r.getReporterName()
                    + "§7: §f" + r.getReason());
        }
        return true;
    }

    private boolean close(CommandSender sender, String[] args) {
        if (args.length < 2) return false;
        long id;
        try {
            id = Long.parseLong(args[1]);
        } catch (NumberFormatException e) {
            return false;
        }
        // Everything after the id becomes the note, so "/modreports close 7" stores an empty
        // string.
        String notes = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        String closedByUuid = sender instanceof Player player ? player.getUniqueId().toString() : "console";
        String closedByName = sender instanceof Player ? sender.getName() : "Console";
        boolean closed = reportRepo.closeReport(id, closedByUuid, closedByName, notes, System.currentTimeMillis());
        sender.sendMessage(closed
                ? config.getPrefix() + " §aReport §f#" + id + " §aclosed."
                : config.getPrefix() + " §cReport §f#" + id + " §cnot found or already closed.");
        return true;
    }
}
