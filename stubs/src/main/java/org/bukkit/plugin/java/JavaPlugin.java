// Stand-in for the Bukkit API, not the real server: the base of a plugin, with its data folder,
// config.yml, logger and the commands that plugin.yml declares.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server before onEnable. */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { server.print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public void onEnable() {}
    public void onDisable() {}

    public Server getServer() { return server; }
    public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }
    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }

    private File configFile() { return new File(dataFolder, "config.yml"); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        try {
            // Unlike Bukkit, no defaults are attached from the jar's config.yml, so keys missing
            // from the file are not filled in from it.
            config = FileConfiguration.load(configFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }

    /** Copies the jar's config.yml into the data folder unless a file is already there. */
    public void saveDefaultConfig() {
        if (configFile().exists()) return;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            dataFolder.mkdirs();
            // A jar without config.yml makes this do nothing, whereas Bukkit's saveDefaultConfig
            // throws IllegalArgumentException for a missing resource.
            if (in != null) Files.copy(in, configFile().toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
