/*
 * Lets a player file a report against another online player. The checks run in order: player
 * sender, a name plus at least one reason word, target online, not oneself, per-reporter cooldown.
 * Only then is the report stored with the target's recent chat from ChatListener and the MinePanel
 * server name. Staff with moderation.notify who have not muted notices are then told.
 */
package renvatia.minepanelModeration.commands;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import renvatia.minePanel.addon.MinePanelAPI;
import renvatia.minepanelModeration.config.ConfigManager;
import renvatia.minepanelModeration.listeners.ChatListener;
import renvatia.minepanelModeration.repository.ReportRepository;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * /report &lt;player&gt; &lt;reason&gt;: stores an OPEN report with the reported player's chat snapshot
 * and tells the staff who have not muted notices.
 */
public class ReportCommand implements CommandExecutor {

    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final ReportRepository reportRepo;
    private final ChatListener chatListener;
    /**
     * Time in milliseconds of each reporter's last stored report, keyed by UUID. It is kept in
     * memory only, so it starts empty whenever this command object is built.
     */
    private final Map<UUID, Long> lastReport = new ConcurrentHashMap<>();

    public ReportCommand(JavaPlugin plugin, ConfigManager config, ReportRepository reportRepo, ChatListener chatListener) {
        this.plugin = plugin;
        this.config = config;
        this.reportRepo = reportRepo;
        this.chatListener = chatListener;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player reporter)) return false;
        if (args.length < 2) {
            reporter.sendMessage(config.getMsgReportUsage());
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            reporter.sendMessage(config.getMsgPlayerNotFound().replace("{player}", args[0]));
            return true;
        }
        if (target.getUniqueId().equals(reporter.getUniqueId())) {
            reporter.sendMessage(config.getMsgCannotReportSelf());
            return true;
        }
        long now = System.currentTimeMillis();
        Long last = lastReport.get(reporter.getUniqueId());
        // No earlier report means no wait. With a 60 second cooldown and the last report 45,500 ms
        // ago, waitMs is 60,000 - 45,500 = 14,500, shown as ceil(14.5) = 15 seconds.
        long waitMs = last == null ? 0 : config.getReportCooldown() * 1000L - (now - last);
        if (waitMs > 0) {
            reporter.sendMessage(config.getMsgReportCooldown()
                    .replace("{seconds}", String.valueOf((int) Math.ceil(waitMs / 1000.0))));
            return true;
        }

        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        String snapshot = String.join("\n", chatListener.getChatSnapshot(target.getUniqueId()));
        // Without a registered MinePanel service, the report's server column stays null.
        MinePanelAPI panel = plugin.getServer().getServicesManager().load(MinePanelAPI.class);
        reportRepo.createReport(reporter.getUniqueId().toString(), reporter.getName(),
                target.getUniqueId().toString(), target.getName(), reason, now, snapshot,
                panel == null ? null : panel.getServerName());
        // The cooldown starts only here, so the rejected attempts above never push it back.
        lastReport.put(reporter.getUniqueId(), now);
        reporter.sendMessage(config.getMsgReportSubmitted());

        // The reason is inserted last, so a reason that contains {reporter} or {reported} stays
        // literal.
        String notice = config.getMsgStaffNotifyReport()
                .replace("{reporter}", reporter.getName())
                .replace("{reported}", target.getName())
                .replace("{reason}", reason);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("moderation.notify") && !chatListener.isNotifyMuted(p.getUniqueId())) {
                p.sendMessage(notice);
            }
        }
        return true;
    }
}
