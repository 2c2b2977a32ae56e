package renvatia.minepanelModeration.listeners;

import renvatia.minepanelModeration.config.ConfigManager;
import renvatia.minepanelModeration.repository.ReportRepository;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Shows staff a notification on join if there are open reports.
 */
public class PlayerJoinListener implements Listener {

    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final ReportRepository reportRepo;

    public PlayerJoinListener(JavaPlugin plugin, ConfigManager config, ReportRepository reportRepo) {
        this.plugin = plugin;
        this.config = config;
        this.reportRepo = reportRepo;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Only players with moderation.reports get the open-report check.
        if (!player.hasPermission("moderation.reports")) return;

        // Count OPEN reports asynchronously to avoid blocking the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // With no open reports nothing is sent.
            int open = reportRepo.countByStatus("OPEN");
            if (open == 0) return;

            // Singular and plural wording differ only for exactly one report.
            String msg = open == 1
                    ? config.getPrefix() + " §7There is §e1 unresolved report§7. Use §f/modreports §7to view."
                    : config.getPrefix() + " §7There are §e" + open + " unresolved reports§7. Use §f/modreports §7to view.";

            // Send back on the main thread to be safe with player.sendMessage()
            Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(msg));
        });
    }
}
