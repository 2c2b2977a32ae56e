/*
 * Drives the plugin's web-panel routes through host.panel.call with JSON bodies. Tests check each
 * answer's status, its "error" text or its "data" object, and cross-check the effects in the
 * repository, the config and chat. Report ids are sent as JSON strings. Two tests replace the
 * default panel: one with network mode and the name "lobby", one with no panel at all.
 */
package renvatia.minepanelModeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import renvatia.minePanel.addon.AddonResponse;
import renvatia.minePanel.addon.MinePanelAPI;

class ModerationRoutesTest extends PluginTestBase {

    /**
     * Every route is addressed under the addon name "moderation".
     */
    private AddonResponse call(String route, String body) {
        return host.panel.call("moderation", route, body);
    }

    /** Calls a route that must succeed and returns its data. */
    private JsonObject data(String route, String body) {
        AddonResponse response = call(route, body);
        // The whole response is printed as the failure message, so an unexpected error body is
        // visible.
        assertEquals(200, response.getStatus(), response.toString());
        return response.getJson().getAsJsonObject("data");
    }

    private void assertError(int status, String message, AddonResponse response) {
        assertEquals(status, response.getStatus());
        assertEquals(message, response.getJson().get("error").getAsString());
    }

    @Test
    void networkInfoNamesThisServer() throws Exception {
        // The default host is stopped before a new one starts with network mode on. The route
        // echoes both values back.
        host.stop();
        start(new MinePanelAPI(true, "lobby"));
        assertEquals("{\"networkMode\":true,\"serverName\":\"lobby\"}", data("network-info", "").toString());
    }

    @Test
    void reportsAndStatsFilterPageAndCount() {
        report("Alice", "Eve", "hacking", "survival");
        report("Bob", "Eve", "spam", "creative");
        long closed = report("Carol", "Mallory", "swearing", "survival");
        call("close", "{\"id\":\"" + closed + "\"}");

        // A blank search and an empty server filter nothing, so all three reports count. At size 2
        // that makes 2 pages.
        JsonObject all = data("reports", "{\"status\":\"all\",\"search\":\" \",\"server\":\"\",\"pageSize\":2,\"page\":1}");
        assertEquals(3, all.get("totalCount").getAsInt());
        assertEquals(2, all.get("totalPages").getAsInt());
        // This fits pages counted from 0, as the negative page giving 0 below suggests. Page 1 at
        // size 2 passes over the two newest reports and leaves the oldest, "hacking".
        assertEquals("hacking", all.getAsJsonArray("reports").get(0).getAsJsonObject().get("reason").getAsString());
        // Only Alice's report on Eve is open, on survival and matching "eve". The swearing report
        // is closed, and the spam one is on creative. Without pageSize the answer uses 20.
        JsonObject open = data("reports", "{\"status\":\"OPEN\",\"search\":\"eve\",\"server\":\"survival\"}");
        assertEquals(1, open.get("totalCount").getAsInt());
        assertEquals(20, open.get("pageSize").getAsInt());
        // A page size of 0 and a negative page are still accepted, and the page comes back as 0.
        assertEquals(0, data("reports", "{\"pageSize\":0,\"page\":-4}").get("page").getAsInt());
        assertEquals("{\"openReports\":2,\"closedReports\":1,\"totalReports\":3}", data("stats", "").toString());
    }

    @Test
    void reportGivesOneReportWithItsSnapshotOrAnError() {
        join("Eve");
        join("Bob");
        run("chat Eve one");
        run("chat Eve two");
        run("cmd Bob report Eve spam");

        JsonObject report = data("report", "{\"id\":\"1\"}");
        assertEquals("Eve", report.get("reportedName").getAsString());
        // The snapshot, stored as "one\ntwo", is returned as a JSON array of lines.
        assertEquals("[\"one\",\"two\"]", report.get("chatSnapshot").toString());
        // The checks run in order: a missing id gives 400, a non-numeric id gives 400, and an
        // unknown id gives 404.
        assertError(400, "id is required", call("report", "{}"));
        assertError(400, "Invalid report ID", call("report", "{\"id\":\"x\"}"));
        assertError(404, "Report not found", call("report", "{\"id\":\"9\"}"));
    }

    @Test
    void closeOnlyOnceAndNotesOnlyOnKnownReports() {
        long id = report("Bob", "Eve", "spam", null);
        data("close", "{\"id\":\"" + id + "\",\"notes\":\"handled\"}");
        // Closes made through the route are recorded under the name "Web Panel".
        assertEquals("Web Panel", plugin.getReportRepository().findById(id).getClosedByName());
        assertEquals("handled", plugin.getReportRepository().findById(id).getNotes());
        // A second close answers 400, not 404, because the route cannot tell a closed report from
        // a missing one.
        assertError(400, "Report not found or already closed", call("close", "{\"id\":\"" + id + "\"}"));

        // Notes can still be changed after a report is closed.
        data("notes", "{\"id\":\"" + id + "\",\"notes\":\"appealed\"}");
        assertEquals("appealed", plugin.getReportRepository().findById(id).getNotes());
        assertError(404, "Report not found", call("notes", "{\"id\":\"77\",\"notes\":\"x\"}"));
    }

    @Test
    void snapshotSettingsAreSavedAndLimitTheChatSnapshot() {
        // A negative age is saved as 0. A limit of 2 keeps only the last two of Eve's three lines.
        data("snapshot-save", "{\"maxMessages\":2,\"maxAgeMinutes\":-5}");
        assertEquals("{\"maxMessages\":2,\"maxAgeMinutes\":0}", data("snapshot-get", "").toString());
        join("Eve");
        join("Bob");
        for (String line : List.of("one", "two", "three")) run("chat Eve " + line);
        run("cmd Bob report Eve spam");
        assertEquals("two\nthree", plugin.getReportRepository().findById(1).getChatSnapshot());

        data("snapshot-save", "{\"maxMessages\":0}");
        join("Ann");
        // Bob is still inside his cooldown, so Ann files the second report. With maxMessages 0 its
        // snapshot is empty.
        run("cmd Ann report Eve spam");
        assertEquals("", plugin.getReportRepository().findById(2).getChatSnapshot());
    }

    @Test
    void filterSaveDropsInvalidPatternsAndMasksChat() {
        // Words are lower-cased and blank ones dropped. The invalid pattern "(" is dropped. Only
        // "fo+" reaches the config file.
        data("filter-save", "{\"words\":[\"BadWord\",\"  \"],\"patterns\":[\"(\",\"fo+\"]}");
        assertEquals("{\"words\":[\"badword\"],\"patterns\":[\"fo+\"]}", data("filter-get", "").toString());
        Player bob = join("Bob");
        // Each matched character becomes one star: "badword" gives seven, and "foo" matched by fo+
        // gives three.
        assertEquals("******* ***", host.server.chat(bob, "badword foo").getMessage());
        assertEquals(List.of("fo+"), plugin.getConfig().getStringList("chat-filter.patterns"));
    }

    @Test
    void modulesSaveChangesAKnownSectionOnly() {
        // The section is saved as "caps-filter" but read back under "caps". With min-length 3,
        // "WOW" is cancelled.
        data("modules-save", "{\"section\":\"caps-filter\",\"values\":{\"enabled\":true,\"min-length\":3,\"auto-mute-duration\":\"1d\"}}");
        JsonObject caps = data("modules-get", "").getAsJsonObject("caps");
        assertTrue(caps.get("enabled").getAsBoolean());
        assertEquals(3, caps.get("min-length").getAsInt());
        assertEquals("1d", caps.get("auto-mute-duration").getAsString());
        assertTrue(host.server.chat(join("Bob"), "WOW").isCancelled());

        // Only known sections can be saved, so slowmode stays disabled.
        assertError(400, "Unknown section", call("modules-save", "{\"section\":\"slowmode\",\"values\":{\"enabled\":true}}"));
        assertError(400, "Missing section or values", call("modules-save", "{\"section\":\"caps-filter\"}"));
        assertFalse(plugin.getConfigManager().isSlowmodeEnabled());
    }

    @Test
    void thePluginRunsWithoutMinePanel() throws Exception {
        // With no panel the plugin still takes reports, but it stores no server name.
        host.stop();
        start(null);
        Player bob = join("Bob");
        join("Eve");
        assertEquals("[MinePanel] Your report has been submitted. Staff have been notified.", answer(bob, "cmd Bob report Eve spam"));
        assertNull(plugin.getReportRepository().findById(1).getServer());
    }
}
