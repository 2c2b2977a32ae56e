package renvatia.minepanelModeration.integration;

import renvatia.minePanel.addon.MinePanelAPI;
import renvatia.minepanelModeration.MinepanelModeration;
import renvatia.minepanelModeration.api.ModerationRoutes;
import renvatia.minepanelModeration.repository.ReportRepository;

/**
 * Hands the moderation routes to MinePanel when its API is offered as a service. Without MinePanel
 * the plugin runs on without panel routes.
 */
public class MinePanelIntegration {

    private final MinepanelModeration plugin;
    private final ReportRepository reportRepo;

    public MinePanelIntegration(MinepanelModeration plugin, ReportRepository reportRepo) {
        this.plugin = plugin;
        this.reportRepo = reportRepo;
    }

    public void register() {
        MinePanelAPI api = plugin.getServer().getServicesManager().load(MinePanelAPI.class);
        if (api == null) {
            plugin.getLogger().info("MinePanel not found; the moderation panel routes are off.");
            return;
        }
        new ModerationRoutes(plugin, reportRepo).registerHandlers(api);
        plugin.getLogger().info("MinePanel moderation routes registered.");
    }
}
