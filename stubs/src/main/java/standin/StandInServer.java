// Stand-in for the host program, not a real Minecraft server: builds the stand-in Bukkit server,
// offers the MinePanel stand-in as a service, loads the plugin that plugin.yml names, enables it,
// and then takes console lines (join, quit, chat, cmd, tab, panel, stop) from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import renvatia.minePanel.addon.MinePanelAPI;

public final class StandInServer {
    public final Server server = new Server();
    public final MinePanelAPI panel;
    public final JavaPlugin plugin;

    /** Enables the plugin with the given data folder; a null panel means MinePanel is not installed. */
    @SuppressWarnings("unchecked")
    public StandInServer(File dataFolder, MinePanelAPI panel) throws IOException, ReflectiveOperationException {
        Bukkit.setServer(server);
        this.panel = panel;
        if (panel != null) server.getServicesManager().register(MinePanelAPI.class, panel);
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        ((Map<String, Map<String, Object>>) description.get("commands")).forEach((name, command) ->
                server.registerCommand(new PluginCommand(name, (String) command.get("usage"))));
        // Real Bukkit loads each plugin's main class through a separate class loader for its jar;
        // this stub loads it from the shared classpath with its no-argument constructor.
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, (String) description.get("name"), dataFolder);
        plugin.onEnable();
    }

    /**
     * Real Bukkit, when it disables a plugin, also cancels its tasks and unregisters its listeners
     * and services; this stub only calls onDisable.
     */
    public void stop() { plugin.onDisable(); }

    /** Runs one console line; returns false on {@code stop}. */
    public boolean run(String line) {
        String[] words = line.strip().split("\\s+", 3);
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "" -> { }
            case "stop" -> { return false; }
            case "join" -> {
                String[] parts = line.strip().split("\\s+");
                boolean op = parts.length > 2 && parts[2].equals("op");
                server.join(new Player(parts[1], op, new HashSet<>(Arrays.asList(parts).subList(op ? 3 : 2, parts.length))));
            }
            case "quit" -> server.quit(player(words[1]));
            case "chat" -> server.chat(player(words[1]), rest);
            case "cmd" -> server.dispatchCommand(words[1].equals("console") ? server.getConsoleSender() : player(words[1]), rest);
            case "tab" -> server.print("[tab] " + server.tabComplete(player(words[1]), rest));
            case "panel" -> server.print("[panel] " + panel.call("moderation", words[1], rest));
            default -> server.print("Unknown line; use join, quit, chat, cmd, tab, panel or stop.");
        }
        return true;
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("no player online named " + name);
        return player;
    }

    public static void main(String[] args) throws Exception {
        MinePanelAPI panel = new MinePanelAPI(Boolean.getBoolean("minepanel.network"),
                System.getProperty("minepanel.server", "survival"));
        StandInServer host = new StandInServer(new File("plugins/Minepanel-Moderation"), panel);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                try {
                    if (!host.run(line)) break;
                } catch (RuntimeException e) {
                    host.server.print("Bad line (" + e.getMessage() + "): " + line);
                }
            }
        } finally {
            host.stop();
        }
    }
}
