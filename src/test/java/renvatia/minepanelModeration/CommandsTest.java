/*
 * Runs the plugin's player and console commands end to end. Each test joins players with the given
 * permission nodes, runs command lines through the host, and checks three things: the text the
 * sender last received, the messages other players got, and what the report repository stored.
 * Colour codes are stripped on receipt, so the expected strings carry no formatting. A prefixless
 * usage line means the command's executor returned false and the command wrapper printed the
 * usage. PluginTestBase boots a fresh plugin on a new temporary folder before every test.
 */
package renvatia.minepanelModeration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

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
        // Players are created in join order. Only Mod and Muted hold moderation.notify, so only
        // they can receive report notices.
        Player eve = join("Eve");
        Player bob = join("Bob");
        Player mod = join("Mod moderation.notify");
        Player muted = join("Muted moderation.notify");
        assertEquals("[MinePanel] Moderation notices are now muted.", answer(muted, "cmd Muted modnotify"));
        run("chat Eve first");
        run("chat Eve second");

        // The lower-case "eve" still finds Eve, because the server keys players by lower-cased
        // name.
        assertEquals("[MinePanel] Your report has been submitted. Staff have been notified.", answer(bob, "cmd Bob report eve spamming the chat"));
        assertEquals("[MinePanel] [Report] Bob reported Eve: spamming the chat", last(mod));
        // Muted's last message is still its own mute confirmation, which proves the report notice
        // skipped muted staff.
        assertEquals("[MinePanel] Moderation notices are now muted.", last(muted));
        // The database starts empty in each test, so the first report gets id 1.
        Report report = plugin.getReportRepository().findById(1);
        assertEquals(eve.getUniqueId().toString(), report.getReportedUuid());
        assertEquals("Bob", report.getReporterName());
        // Only Eve's lines go into the snapshot, in chat order and joined by newlines.
        assertEquals("first\nsecond", report.getChatSnapshot());
        // "survival" is the server name PluginTestBase passes to MinePanelAPI at boot.
        assertEquals("survival", report.getServer());

        assertEquals("[MinePanel] Moderation notices are now unmuted.", answer(muted, "cmd Muted modnotify"));
    }

    @Test
    void reportRefusesBadUseSelfReportsAndReportsInsideTheCooldown() {
        Player bob = join("Bob");
        join("Eve");
        // A name with no reason gets the plugin's own prefixed usage, not the wrapper's bare one.
        assertEquals("[MinePanel] Usage: /report <player> <reason>", answer(bob, "cmd Bob report Eve"));
        assertEquals("[MinePanel] Player not found: Nobody", answer(bob, "cmd Bob report Nobody spam"));
        // The self-check ignores case, so "bob" is refused for Bob.
        assertEquals("[MinePanel] You cannot report yourself.", answer(bob, "cmd Bob report bob spam"));
        run("cmd Bob report Eve spam");
        // The default cooldown is 60 seconds, and the report just before started it. The refused
        // report is not stored, as the count below shows.
        assertEquals("[MinePanel] Please wait 60 more second(s) before submitting another report.", answer(bob, "cmd Bob report Eve spam again"));
        assertEquals(1, plugin.getReportRepository().countByStatus("OPEN"));
        // The console gets the bare usage, so the executor returned false for a non-player
        // reporter.
        assertEquals("/report <player> <reason>", answer(console(), "cmd console report Eve spam"));
    }

    @Test
    void reportTakesTheSnapshotWhileTheReportedPlayerChats() throws Exception {
        Player bob = join("Bob");
        join("Eve");
        // A cooldown of 0 lets Bob report 300 times in a row. The setting must be saved and
        // reloaded before the plugin sees it.
        plugin.getConfig().set("reports.cooldown-seconds", 0);
        plugin.saveConfig();
        run("cmd console moderationreload");
        AtomicBoolean reporting = new AtomicBoolean(true);
        // This thread keeps adding Eve's chat lines while Bob's reports copy them. Every one of
        // the 300 reports must still succeed.
        Thread chat = new Thread(() -> {
            for (int i = 0; reporting.get(); i++) run("chat Eve line " + i);
        });
        chat.start();
        try {
            for (int i = 0; i < 300; i++) {
                assertEquals("[MinePanel] Your report has been submitted. Staff have been notified.", answer(bob, "cmd Bob report Eve spam"));
            }
        } finally {
            // The flag is cleared in finally, so the thread stops even when an assertion fails.
            // Joining keeps it from chatting into the host's shutdown.
            reporting.set(false);
            chat.join();
        }
    }

    @Test
    void modreportsListsTenAPageAndClosesInTheSendersName() {
        Player mod = join("Mod moderation.reports");
        assertEquals("[MinePanel] There are no open reports.", answer(mod, "cmd Mod modreports"));
        // These reports go straight into the repository, bypassing the command and its cooldown.
        for (int i = 1; i <= 11; i++) report("Bob", "Eve", "reason " + i, null);

        run("cmd Mod modreports");
        // Index 0 holds the earlier "no open reports" line. After it come the header and ten
        // entries, 12 lines in all. The newest, #11, heads page 1.
        assertEquals("[MinePanel] Open reports: 11 (page 1/2)", mod.getReceived().get(1));
        assertEquals("#11 Eve by Bob: reason 11", mod.getReceived().get(2));
        assertEquals(12, mod.getReceived().size());
        // Page 2 holds only the eleventh-newest report, #1.
        assertEquals("#1 Eve by Bob: reason 1", answer(mod, "cmd Mod modreports 2"));

        // Every word after the id becomes the notes.
        assertEquals("[MinePanel] Report #3 closed.", answer(mod, "cmd Mod modreports close 3 dealt with it"));
        Report closed = plugin.getReportRepository().findById(3);
        assertEquals(mod.getUniqueId().toString(), closed.getClosedByUuid());
        assertEquals("dealt with it", closed.getNotes());
        run("cmd console modreports close 4");
        // A close run from the console is recorded under the name "Console".
        assertEquals("Console", plugin.getReportRepository().findById(4).getClosedByName());
    }

    @Test
    void modreportsRefusesSecondClosesBadIdsAndPlayersWithoutPermission() {
        Player mod = join("Mod moderation.reports");
        report("Bob", "Eve", "spam", null);
        run("cmd Mod modreports close 1");
        assertEquals("[MinePanel] Report #1 not found or already closed.", answer(mod, "cmd Mod modreports close 1"));
        // A non-numeric id or page makes the executor return false, so the wrapper's bare usage is
        // shown.
        assertEquals("/modreports [page] | /modreports close <id> [notes]", answer(mod, "cmd Mod modreports close one"));
        assertEquals("/modreports [page] | /modreports close <id> [notes]", answer(mod, "cmd Mod modreports two"));

        Player bob = join("Bob");
        // Bob has no permission nodes. The third argument names the command whose assertion fails.
        for (String command : List.of("modreports", "chatclear", "staffchat", "adminchat", "slowmode 5",
                "moderationreload", "modnotify")) {
            assertEquals("[MinePanel] You don't have permission to do that.", answer(bob, "cmd Bob " + command), command);
        }
    }

    @Test
    void chatclearBlanksEveryChatAndSaysWhoClearedIt() {
        Player bob = join("Bob");
        join("Mod moderation.chatclear");
        run("cmd Mod chatclear");
        // Bob received nothing before the clear: 100 blank lines, then the notice, make 101.
        assertEquals(101, bob.getReceived().size());
        assertEquals(Collections.nCopies(100, ""), bob.getReceived().subList(0, 100));
        assertEquals("Chat was cleared by Mod.", last(bob));
    }

    @Test
    void staffchatAndAdminchatToggleForPlayersOnly() {
        Player mod = join("Mod moderation.staffchat moderation.adminchat");
        assertEquals("[MinePanel] Staff chat enabled. Your messages will only be seen by staff.", answer(mod, "cmd Mod staffchat"));
        assertEquals("[MinePanel] Staff chat disabled.", answer(mod, "cmd Mod staffchat"));
        assertEquals("[MinePanel] Admin chat enabled. Your messages will only be seen by admins.", answer(mod, "cmd Mod adminchat"));
        assertEquals("[MinePanel] Admin chat disabled.", answer(mod, "cmd Mod adminchat"));

        for (String command : List.of("staffchat", "adminchat", "modnotify")) {
            // These toggles need a player, so the console gets the bare usage of each command.
            assertEquals("/" + command, answer(console(), "cmd console " + command));
        }
    }

    @Test
    void slowmodeTakesSecondsOrOffAndRefusesAnythingElse() {
        assertEquals("[MinePanel] Slowmode set to 4 second(s).", answer(console(), "cmd console slowmode 4"));
        // 0 disables slowmode. A negative number, a word or a missing argument all fall to the
        // usage.
        assertEquals("[MinePanel] Slowmode has been disabled.", answer(console(), "cmd console slowmode 0"));
        for (String bad : List.of("slowmode soon", "slowmode -2", "slowmode")) {
            assertEquals("/slowmode <seconds|off>", answer(console(), "cmd console " + bad), bad);
        }
    }

    @Test
    void moderationreloadReadsTheFileAgain() {
        // The value is changed in memory and saved to the file. The reload then reads it back from
        // disk.
        plugin.getConfig().set("reports.cooldown-seconds", 5);
        plugin.saveConfig();
        assertEquals("[MinePanel] Minepanel-Moderation configuration reloaded.", answer(console(), "cmd console moderationreload"));
        assertEquals(5, plugin.getConfigManager().getReportCooldown());
    }

    @Test
    void tabCompletesPlayerNamesForReportAndOffForSlowmode() {
        join("Alice");
        join("alex");
        join("Bob");
        CommandSender bob = host.server.getPlayerExact("Bob");
        // Prefix matching ignores case, so "AL" matches both Alice and alex.
        assertEquals(List.of("Alice", "alex"), host.server.tabComplete(bob, "report AL"));
        // The reason word gets no suggestions.
        assertEquals(List.of(), host.server.tabComplete(bob, "report Alice sp"));
        // The trailing space passes an empty last word, so "off" is offered. A typed "5" rules it
        // out below.
        assertEquals(List.of("off"), host.server.tabComplete(bob, "slowmode "));
        assertEquals(List.of(), host.server.tabComplete(bob, "slowmode 5"));
    }
}
