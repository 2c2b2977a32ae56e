package renvatia.minepanelModeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;

class ChatListenerTest extends PluginTestBase {

    private AsyncPlayerChatEvent chat(Player player, String message) {
        // Tests read the returned event's cancelled flag and message to see what the listeners
        // decided.
        return host.server.chat(player, message);
    }

    /** Writes settings to config.yml and reloads them as /moderationreload does. */
    private void configure(Map<String, Object> settings) {
        settings.forEach(plugin.getConfig()::set);
        plugin.saveConfig();
        // The reload comes after saveConfig because the reload command re-reads config.yml from
        // disk.
        run("cmd console moderationreload");
    }

    /** Stands in for the punishment plugin's /warn and /mute, recording each line it is given. */
    private List<String> recordCommand(String name) {
        List<String> lines = new ArrayList<>();
        PluginCommand command = new PluginCommand(name, null);
        command.setExecutor((sender, cmd, label, args) -> lines.add(String.join(" ", args)));
        host.server.registerCommand(command);
        return lines;
    }

    @Test
    void wordFilterMasksInReplaceModeAndCancelsInBlockMode() {
        // One plain word and one regex are given. fo+bar matches foooBar, so matching ignores case
        // for patterns as well as for words.
        plugin.getConfigManager().updateFilterLists(List.of("BadWord"), List.of("fo+bar"));
        Player bob = join("Bob");
        Player mod = join("Mod moderation.notify");
        Player exempt = join("Exempt moderation.bypass.filter");

        AsyncPlayerChatEvent event = chat(bob, "a BADWORD and a foooBar");
        assertFalse(event.isCancelled());
        // Each hit is replaced by as many stars as it has characters; BADWORD and foooBar both
        // have 7.
        assertEquals("a ******* and a *******", event.getMessage());
        assertEquals("[MinePanel] You cannot say that!", last(bob));
        // The notice shows staff the message as typed, before masking.
        assertEquals("[MinePanel] [Filter] Bob sent: a BADWORD and a foooBar", last(mod));
        assertEquals("badword", chat(exempt, "badword").getMessage());
        assertEquals("clean words", chat(bob, "clean words").getMessage());

        configure(Map.of("chat-filter.action", "block"));
        event = chat(bob, "badword");
        assertTrue(event.isCancelled());
        // Block mode cancels instead of masking, so the text is left as sent.
        assertEquals("badword", event.getMessage());
    }

    @Test
    void autoWarnAndAutoMuteAreDispatchedOnceAtTheirThresholds() {
        List<String> warns = recordCommand("warn");
        List<String> mutes = recordCommand("mute");
        configure(Map.of("chat-filter.words", List.of("badword"), "chat-filter.auto-warn", true,
                "chat-filter.auto-warn-threshold", 2, "chat-filter.auto-mute", true, "chat-filter.auto-mute-threshold", 3));
        Player bob = join("Bob");

        chat(bob, "badword");
        assertEquals(List.of(), warns);
        chat(bob, "badword");
        assertEquals(List.of("Bob Inappropriate language in chat"), warns);
        chat(bob, "badword");
        chat(bob, "badword");
        // Hits three and four pass the warn threshold again yet add no warn, and by hit four the
        // mute has fired exactly once, with a 1h duration.
        assertEquals(1, warns.size());
        assertEquals(List.of("Bob 1h Inappropriate language in chat"), mutes);

        // The modules share the rule: the ad blocker warns at its first hit by default.
        plugin.getConfigManager().updateModule("ad-blocker", Map.of("enabled", true, "auto-warn", true));
        chat(bob, "join play.example.com");
        // warns.get(1) is the second dispatched warn, and the ad blocker's own reason text follows
        // the player's name.
        assertEquals("Bob Advertising in chat", warns.get(1));
    }

    @Test
    void spamIsCancelledAtTheRepeatThreshold() {
        plugin.getConfigManager().updateModule("spam-detection", Map.of("enabled", true));
        Player bob = join("Bob");
        Player mod = join("Mod moderation.notify");

        assertFalse(chat(bob, "hello").isCancelled());
        assertFalse(chat(bob, "HELLO ").isCancelled());
        assertFalse(chat(bob, "other").isCancelled());
        // "HELLO " counts as a repeat of "hello", and "other" in between does not reset the count,
        // so this third copy is cancelled.
        assertTrue(chat(bob, "hello").isCancelled());
        assertEquals("[MinePanel] Please don't spam!", last(bob));
        assertEquals("[MinePanel] [Spam] Bob sent: hello", last(mod));
        assertFalse(chat(join("Fast moderation.bypass.spam"), "hello").isCancelled());
    }

    @Test
    void advertsAreCancelled() {
        plugin.getConfigManager().updateModule("ad-blocker", Map.of("enabled", true));
        Player bob = join("Bob");

        // Covers a URL scheme, a www prefix, a Discord invite, a dotted IP and a bare domain; each
        // must be cancelled on its own.
        for (String advert : List.of("see https://x.y", "www.shop", "discord.gg/abc", "ip 10.0.0.1 now", "mc.server.net")) {
            assertTrue(chat(bob, advert).isCancelled(), advert);
        }
        assertEquals("[MinePanel] Advertising is not allowed!", last(bob));
        assertFalse(chat(bob, "version 1.20 is out.").isCancelled());
    }

    @Test
    void capsAreCancelledFromTheMaxPercentOnLongEnoughMessages() {
        plugin.getConfigManager().updateModule("caps-filter", Map.of("enabled", true));
        Player bob = join("Bob");

        assertTrue(chat(bob, "HELLO EVERYONE").isCancelled());
        assertEquals("[MinePanel] Please don't use excessive caps!", last(bob));
        // HELLOOOooo has 7 of 10 letters in caps, which is 70%, and is cancelled. HELLOoooooo has
        // 5 of 11, about 45%, and passes. HEY is too short, and !!!!!!!! has no letters.
        assertTrue(chat(bob, "HELLOOOooo!!!").isCancelled());
        assertFalse(chat(bob, "HELLOoooooo").isCancelled());
        assertFalse(chat(bob, "HEY").isCancelled());
        assertFalse(chat(bob, "!!!!!!!!").isCancelled());
    }

    @Test
    void slowmodeHoldsBackQuickMessagesUnlessBypassed() {
        run("cmd console slowmode 5");
        Player bob = join("Bob");
        Player fast = join("Fast moderation.bypass.slowmode");

        assertFalse(chat(bob, "one").isCancelled());
        assertTrue(chat(bob, "two").isCancelled());
        assertEquals("[MinePanel] Slowmode is active. Please wait 5 more second(s).", last(bob));
        assertFalse(chat(fast, "one").isCancelled());
        assertFalse(chat(fast, "two").isCancelled());

        run("cmd console slowmode off");
        assertFalse(chat(bob, "three").isCancelled());
    }

    @Test
    void staffAndAdminChannelsReachOnlyTheirHoldersAndTheConsole() {
        Player mod = join("Mod moderation.staffchat");
        Player admin = join("Admin moderation.adminchat moderation.staffchat");
        Player bob = join("Bob");
        run("cmd Mod staffchat");
        run("cmd Admin adminchat");

        assertTrue(chat(mod, "staff only").isCancelled());
        // Admin also holds moderation.staffchat, so the staff message reaches them as well as the
        // console.
        assertEquals("[Staff] Mod: staff only", last(admin));
        assertEquals("[Staff] Mod: staff only", last(host.server.getConsoleSender()));
        assertTrue(chat(admin, "admins only").isCancelled());
        assertEquals("[Admin] Admin: admins only", last(admin));
        // Mod's last line is still the staff message, because without moderation.adminchat, admin
        // chat never reaches them.
        assertEquals("[Staff] Mod: staff only", last(mod));
        assertEquals("[Admin] Admin: admins only", last(host.server.getConsoleSender()));
        assertTrue(bob.getReceived().isEmpty());
    }

    @Test
    void quittingResetsChannelsCountsAndHistory() {
        List<String> warns = recordCommand("warn");
        configure(Map.of("chat-filter.words", List.of("badword"), "chat-filter.auto-warn", true,
                "chat-filter.auto-warn-threshold", 2));
        join("Mod moderation.staffchat");
        run("cmd Mod staffchat");
        chat(join("Bob"), "badword");

        // Quitting must clear Mod's staffchat toggle, Bob's filter hit count and Bob's chat
        // history, as the next three checks show.
        run("quit Mod");
        run("quit Bob");
        assertFalse(chat(join("Mod moderation.staffchat"), "public again").isCancelled());
        chat(join("Bob"), "badword");
        // Bob's second hit overall would reach the threshold of 2, but the count restarted when he
        // rejoined.
        assertEquals(List.of(), warns);
        run("join Reporter");
        run("cmd Reporter report Bob language");
        // The snapshot holds only the message sent after rejoining, not both copies.
        assertEquals("badword", plugin.getReportRepository().findById(1).getChatSnapshot());
    }

    @Test
    void staffJoiningAreToldHowManyReportsAreOpen() {
        // With no open reports, nothing is sent on join.
        assertTrue(join("Mod moderation.reports").getReceived().isEmpty());
        report("Bob", "Eve", "spam", null);
        // One open report uses the singular wording, and two use the plural.
        assertEquals("[MinePanel] There is 1 unresolved report. Use /modreports to view.",
                last(join("Mod2 moderation.reports")));
        report("Bob", "Eve", "again", null);
        assertEquals("[MinePanel] There are 2 unresolved reports. Use /modreports to view.",
                last(join("Mod3 moderation.reports")));
        assertTrue(join("Bob").getReceived().isEmpty());
    }
}
