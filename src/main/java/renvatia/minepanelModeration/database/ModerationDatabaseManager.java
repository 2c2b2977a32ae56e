package renvatia.minepanelModeration.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Owns the SQLite connection to {@code moderation.db} in the plugin's data folder and creates the
 * reports table on first use.
 */
public class ModerationDatabaseManager {

    private final JavaPlugin plugin;
    private Connection connection;

    public ModerationDatabaseManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the database and creates the reports table if it is absent. A failure is thrown, so
     * the plugin does not enable without its storage.
     */
    public void initialize() {
        File folder = plugin.getDataFolder();
        folder.mkdirs();
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "moderation.db").getAbsolutePath());
            try (Statement st = connection.createStatement()) {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS reports ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "reporter_uuid TEXT NOT NULL, "
                        + "reporter_name TEXT NOT NULL, "
                        + "reported_uuid TEXT NOT NULL, "
                        + "reported_name TEXT NOT NULL, "
                        + "reason TEXT NOT NULL, "
                        + "created_at INTEGER NOT NULL, "
                        + "status TEXT NOT NULL, "
                        + "closed_by_uuid TEXT, "
                        + "closed_by_name TEXT, "
                        + "closed_at INTEGER, "
                        + "notes TEXT, "
                        + "chat_snapshot TEXT, "
                        + "server TEXT)");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not open the moderation database", e);
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public void close() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not close the moderation database: " + e.getMessage());
        }
    }
}
