package renvatia.minepanelModeration;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import renvatia.minePanel.addon.MinePanelAPI;
import standin.StandInServer;

/** Boots the plugin through the stand-in server's own start, with a temporary data folder. */
abstract class PluginTestBase {

    @TempDir
    Path dataFolder;
    StandInServer host;
    MinepanelModeration plugin;

    @BeforeEach
    void boot() throws Exception {
        start(new MinePanelAPI(false, "survival"));
    }

    @AfterEach
    void shutdown() {
        host.stop();
    }

    void start(MinePanelAPI panel) throws Exception {
        host = new StandInServer(dataFolder.toFile(), panel);
        plugin = (MinepanelModeration) host.plugin;
    }

    void restart() throws Exception {
        host.stop();
        start(host.panel);
    }

    /** Runs a console line of the stand-in server, e.g. "cmd Alice staffchat". */
    void run(String line) {
        host.run(line);
    }

    /** "join NAME [PERMISSION...]" and returns the player. */
    Player join(String nameAndPermissions) {
        run("join " + nameAndPermissions);
        return host.server.getPlayerExact(nameAndPermissions.split(" ")[0]);
    }

    /** Runs a console line and returns the last message that sender then holds. */
    String answer(CommandSender sender, String line) {
        run(line);
        return last(sender);
    }

    static String last(CommandSender sender) {
        List<String> received = sender.getReceived();
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    long report(String reporter, String reported, String reason, String server) {
        return plugin.getReportRepository().createReport("uuid-" + reporter, reporter, "uuid-" + reported,
                reported, reason, System.currentTimeMillis(), "", server);
    }
}
