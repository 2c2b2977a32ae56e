/*
 * Starts the moderation plugin. On enable it builds the config manager, opens the database and
 * wraps it in a report repository, then passes these shared objects to one chat listener, the
 * commands, a join listener and the panel integration. The order is fixed because each later
 * object takes the earlier ones in its constructor. On disable the database manager is closed if
 * it was ever created.
 */
package renvatia.minepanelModeration;

import renvatia.minepanelModeration.commands.AdminChatCommand;
import renvatia.minepanelModeration.commands.ChatClearCommand;
import renvatia.minepanelModeration.commands.ModNotifyCommand;
import renvatia.minepanelModeration.commands.ModReportsCommand;
import renvatia.minepanelModeration.commands.ModerationReloadCommand;
import renvatia.minepanelModeration.commands.ModerationTabCompleter;
import renvatia.minepanelModeration.commands.ReportCommand;
import renvatia.minepanelModeration.commands.SlowmodeCommand;
import renvatia.minepanelModeration.commands.StaffChatCommand;
import renvatia.minepanelModeration.config.ConfigManager;
import renvatia.minepanelModeration.database.ModerationDatabaseManager;
import renvatia.minepanelModeration.integration.MinePanelIntegration;
import renvatia.minepanelModeration.listeners.ChatListener;
import renvatia.minepanelModeration.listeners.PlayerJoinListener;
import renvatia.minepanelModeration.repository.ReportRepository;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public final class MinepanelModeration extends JavaPlugin {

    private ModerationDatabaseManager dbManager;
    private ReportRepository reportRepository;
    private ConfigManager configManager;
    private ChatListener chatListener;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        dbManager = new ModerationDatabaseManager(this);
        // The database is initialized before the repository is built on top of it, so the
        // repository receives a manager that has already been set up.
        dbManager.initialize();
        reportRepository = new ReportRepository(dbManager, getLogger());

        // Only one listener instance is made. The same object goes to several commands and to
        // registerEvents, so the commands and the event handling refer to one shared instance.
        chatListener = new ChatListener(this, configManager, reportRepository);

        // One completer instance serves both report and slowmode. The other commands pass null and
        // get no explicit completer.
        ModerationTabCompleter tab = new ModerationTabCompleter();
        register("report", new ReportCommand(this, configManager, reportRepository, chatListener), tab);
        register("chatclear", new ChatClearCommand(this, configManager), null);
        register("staffchat", new StaffChatCommand(chatListener, configManager), null);
        register("adminchat", new AdminChatCommand(chatListener, configManager), null);
        register("slowmode", new SlowmodeCommand(chatListener, configManager), tab);
        register("moderationreload", new ModerationReloadCommand(this, configManager),null);
        register("modreports", new ModReportsCommand(this, configManager, reportRepository), null);
        register("modnotify", new ModNotifyCommand(configManager, chatListener), null);

        getServer().getPluginManager().registerEvents(chatListener, this);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this, configManager, reportRepository), this);

        new MinePanelIntegration(this, reportRepository).register();

        getLogger().info("Minepanel-Moderation enabled.");
    }

    @Override
    public void onDisable() {
        // The null check covers a disable after onEnable failed before the manager was assigned.
        if (dbManager != null) dbManager.close();
        getLogger().info("Minepanel-Moderation disabled.");
    }

    public ConfigManager getConfigManager() { return configManager; }
    public ReportRepository getReportRepository() { return reportRepository; }

    /**
     * Binds an executor, and a completer if one is given, to a command looked up by name. When
     * getCommand returns null, because the name is not declared for this plugin, the command is
     * skipped silently instead of throwing.
     */
    private void register(String name, CommandExecutor exec,
                          TabCompleter tab) {
        PluginCommand cmd = getCommand(name);
        if (cmd == null) return;
        cmd.setExecutor(exec);
        if (tab != null) cmd.setTabCompleter(tab);
    }
}
