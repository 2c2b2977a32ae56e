package renvatia.minepanelModeration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import renvatia.minepanelModeration.model.Report;

class CommandsTest extends PluginTestBase {

    private CommandSender console() {
        return host.server.getConsoleSender();
    }

    @Test
    void reportStoresTheSnapshotAndServerAndNotifiesUnmutedStaff() {
        Player eve = join("Eve");
        Player bob = join("Bob");
        Player mod = join("Mod moderation.notify");
        Player muted = join("Muted moderation.notify");
        run("cmd Muted modnotify");
        assertEquals("[MinePanel] Moderation notices are now muted.", last(muted));
        run("chat Eve first");
        run("chat Eve second");

        run("cmd Bob report eve spamming the chat");
        assertEquals("[MinePanel] Your report has been submitted. Staff have been notified.", last(bob));
        assertEquals("[MinePanel] [Report] Bob reported Eve: spamming the chat", last(mod));
        assertEquals("[MinePanel] Moderation notices are now muted.", last(muted));
        Report report = plugin.getReportRepository().findById(1);
        assertEquals(eve.getUniqueId().toString(), report.getReportedUuid());
        assertEquals("Bob", report.getReporterName());
        assertEquals("first\nsecond", report.getChatSnapshot());
        assertEquals("survival", report.getServer());

        run("cmd Muted modnotify");
        assertEquals("[MinePanel] Moderation notices are now unmuted.", last(muted));
    }

    @Test
    void reportRefusesBadUseSelfReportsAndReportsInsideTheCooldown() {
        Player bob = join("Bob");
        join("Eve");
        run("cmd Bob report Eve");
        assertEquals("[MinePanel] Usage: /report <player> <reason>", last(bob));
        run("cmd Bob report Nobody spam");
        assertEquals("[MinePanel] Player not found: Nobody", last(bob));
        run("cmd Bob report bob spam");
        assertEquals("[MinePanel] You cannot report yourself.", last(bob));
        run("cmd Bob report Eve spam");
        run("cmd Bob report Eve spam again");
        assertEquals("[MinePanel] Please wait 60 more second(s) before submitting another report.", last(bob));
        assertEquals(1, plugin.getReportRepository().countByStatus("OPEN"));
        run("cmd console report Eve spam");
        assertEquals("/report <player> <reason>", last(console()));
    }

    @Test
    void modreportsListsTenAPageAndClosesInTheSendersName() {
        Player mod = join("Mod moderation.reports");
        run("cmd Mod modreports");
        assertEquals("[MinePanel] There are no open reports.", last(mod));
        for (int i = 1; i <= 11; i++) report("Bob", "Eve", "reason " + i, null);

        run("cmd Mod modreports");
        assertEquals("[MinePanel] Open reports: 11 (page 1/2)", mod.getReceived().get(1));
        assertEquals("#11 Eve by Bob: reason 11", mod.getReceived().get(2));
        assertEquals(12, mod.getReceived().size());
        run("cmd Mod modreports 2");
        assertEquals("#1 Eve by Bob: reason 1", last(mod));

        run("cmd Mod modreports close 3 dealt with it");
        assertEquals("[MinePanel] Report #3 closed.", last(mod));
        Report closed = plugin.getReportRepository().findById(3);
        assertEquals(mod.getUniqueId().toString(), closed.getClosedByUuid());
        assertEquals("dealt with it", closed.getNotes());
        run("cmd console modreports close 4");
        assertEquals("Console", plugin.getReportRepository().findById(4).getClosedByName());
    }

    @Test
    void modreportsRefusesSecondClosesBadIdsAndPlayersWithoutPermission() {
        Player mod = join("Mod moderation.reports");
        report("Bob", "Eve", "spam", null);
        run("cmd Mod modreports close 1");
        run("cmd Mod modreports close 1");
        assertEquals("[MinePanel] Report #1 not found or already closed.", last(mod));
        run("cmd Mod modreports close one");
        assertEquals("/modreports [page] | /modreports close <id> [notes]", last(mod));
        run("cmd Mod modreports two");
        assertEquals("/modreports [page] | /modreports close <id> [notes]", last(mod));

        Player bob = join("Bob");
        for (String command : List.of("modreports", "chatclear", "staffchat", "adminchat", "slowmode 5",
                "moderationreload", "modnotify")) {
            run("cmd Bob " + command);
            assertEquals("[MinePanel] You don't have permission to do that.", last(bob), command);
        }
    }

    @Test
    void chatclearBlanksEveryChatAndSaysWhoClearedIt() {
        Player bob = join("Bob");
        join("Mod moderation.chatclear");
        run("cmd Mod chatclear");
        assertEquals(101, bob.getReceived().size());
        assertEquals(Collections.nCopies(100, ""), bob.getReceived().subList(0, 100));
        assertEquals("Chat was cleared by Mod.", last(bob));
    }

    @Test
    void staffchatAndAdminchatToggleForPlayersOnly() {
        Player mod = join("Mod moderation.staffchat moderation.adminchat");
        run("cmd Mod staffchat");
        assertEquals("[MinePanel] Staff chat enabled. Your messages will only be seen by staff.", last(mod));
        run("cmd Mod staffchat");
        assertEquals("[MinePanel] Staff chat disabled.", last(mod));
        run("cmd Mod adminchat");
        assertEquals("[MinePanel] Admin chat enabled. Your messages will only be seen by admins.", last(mod));
        run("cmd Mod adminchat");
        assertEquals("[MinePanel] Admin chat disabled.", last(mod));

        for (String command : List.of("staffchat", "adminchat", "modnotify")) {
            run("cmd console " + command);
            assertEquals("/" + command, last(console()));
        }
    }

    @Test
    void slowmodeTakesSecondsOrOffAndRefusesAnythingElse() {
        run("cmd console slowmode 4");
        assertEquals("[MinePanel] Slowmode set to 4 second(s).", last(console()));
        run("cmd console slowmode 0");
        assertEquals("[MinePanel] Slowmode has been disabled.", last(console()));
        for (String bad : List.of("slowmode soon", "slowmode -2", "slowmode")) {
            run("cmd console " + bad);
            assertEquals("/slowmode <seconds|off>", last(console()), bad);
        }
    }

    @Test
    void moderationreloadReadsTheFileAgain() {
        plugin.getConfig().set("reports.cooldown-seconds", 5);
        plugin.saveConfig();
        run("cmd console moderationreload");
        assertEquals("[MinePanel] Minepanel-Moderation configuration reloaded.", last(console()));
        assertEquals(5, plugin.getConfigManager().getReportCooldown());
    }

    @Test
    void tabCompletesPlayerNamesForReportAndOffForSlowmode() {
        join("Alice");
        join("alex");
        join("Bob");
        CommandSender bob = host.server.getPlayerExact("Bob");
        assertEquals(List.of("Alice", "alex"), host.server.tabComplete(bob, "report AL"));
        assertEquals(List.of(), host.server.tabComplete(bob, "report Alice sp"));
        assertEquals(List.of("off"), host.server.tabComplete(bob, "slowmode "));
        assertEquals(List.of(), host.server.tabComplete(bob, "slowmode 5"));
    }
}
