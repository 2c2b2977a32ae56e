/*
 * Tests the plugin's files and its report repository directly. Enabling writes a config.yml
 * stamped with config-version 1 and a moderation.db, and reports outlive a restart. The
 * repository's filters, paging, counts, closing and notes are each checked. Calls made after the
 * host stops must answer with -1, empty lists, 0, null or false rather than throw.
 */
package renvatia.minepanelModeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import renvatia.minepanelModeration.model.Report;
import renvatia.minepanelModeration.repository.ReportRepository;

class StorageAndLifecycleTest extends PluginTestBase {

    private static List<String> reasons(List<Report> reports) {
        return reports.stream().map(Report::getReason).toList();
    }

    @Test
    void enableWritesTheConfigAndTheDatabaseAndReportsSurviveARestart() throws Exception {
        String config = Files.readString(dataFolder.resolve("config.yml"));
        assertTrue(config.contains("config-version: 1"), config);
        assertTrue(Files.exists(dataFolder.resolve("moderation.db")));
        long id = report("Bob", "Eve", "griefing", "survival");

        // restart stops the host and starts a new one on the same data folder and panel.
        restart();
        Report stored = plugin.getReportRepository().findById(id);
        assertEquals("griefing", stored.getReason());
        assertEquals("OPEN", stored.getStatus());
        assertEquals("Eve", stored.getReportedName());
        // An open report has no close time.
        assertNull(stored.getClosedAt());
    }

    @Test
    void aConfigWithoutVersionIsStampedAndKeepsItsSettings() throws Exception {
        host.stop();
        // The host is stopped first so this file is what the next start reads. It has a cooldown
        // but no version.
        Files.writeString(dataFolder.resolve("config.yml"), "reports:\n  cooldown-seconds: 7\n");
        start(host.panel);
        assertEquals(7, plugin.getConfigManager().getReportCooldown());
        // The slowmode delay is missing from the file and falls back to 3.
        assertEquals(3, plugin.getConfigManager().getSlowmodeDelay());
        assertTrue(Files.readString(dataFolder.resolve("config.yml")).contains("config-version: 1"));
    }

    @Test
    void filtersPagingAndCountsSelectTheRightReportsNewestFirst() {
        ReportRepository repo = plugin.getReportRepository();
        report("Alice", "Eve", "Hacking in PvP", "survival");
        report("Bob", "Mallory", "spam", "creative");
        long closed = report("Carol", "Eve", "swearing", "survival");
        repo.closeReport(closed, "uuid-Mod", "Mod", "", 1L);

        // A null status means every status, listed newest first.
        assertEquals(List.of("swearing", "spam", "Hacking in PvP"), reasons(repo.findPaginated(null, 0, 10, null, null)));
        assertEquals(List.of("spam", "Hacking in PvP"), reasons(repo.findPaginated("OPEN", 0, 10, null, null)));
        // The search ignores case and matches reporter names, reported names and reasons, as the
        // next lines show.
        assertEquals(List.of("Hacking in PvP"), reasons(repo.findPaginated(null, 0, 10, "aLiCe", null)));
        assertEquals(List.of("swearing", "Hacking in PvP"), reasons(repo.findPaginated(null, 0, 10, "EVE", null)));
        assertEquals(List.of("Hacking in PvP"), reasons(repo.findPaginated(null, 0, 10, "pvp", null)));
        // No report contains a percent sign, and "%" is not taken as match-anything, so nothing is
        // found.
        assertEquals(List.of(), reasons(repo.findPaginated(null, 0, 10, "%", null)));
        assertEquals(List.of("spam"), reasons(repo.findPaginated(null, 0, 10, null, "creative")));
        assertEquals(List.of("Hacking in PvP"), reasons(repo.findPaginated("OPEN", 0, 10, "eve", "survival")));
        // With a size of 1, a second argument of 1 gives the second-newest report. At 3 it is past
        // the last report.
        assertEquals(List.of("spam"), reasons(repo.findPaginated(null, 1, 1, null, null)));
        assertEquals(List.of(), repo.findPaginated(null, 3, 1, null, null));

        assertEquals(3, repo.countReports(null, null, null));
        assertEquals(1, repo.countReports("OPEN", "eve", "survival"));
        assertEquals(2, repo.countByStatus("OPEN"));
        assertEquals(1, repo.countByStatus("CLOSED"));
    }

    @Test
    void aReportClosesOnceAndNotesNeedAnExistingReport() {
        ReportRepository repo = plugin.getReportRepository();
        long id = report("Bob", "Eve", "spam", null);

        assertTrue(repo.closeReport(id, "uuid-Mod", "Mod", "warned", 1234L));
        Report closed = repo.findById(id);
        assertEquals("CLOSED", closed.getStatus());
        assertEquals("uuid-Mod", closed.getClosedByUuid());
        assertEquals("Mod", closed.getClosedByName());
        assertEquals(1234L, closed.getClosedAt());
        assertEquals("warned", closed.getNotes());
        // A second close fails and keeps the first close time.
        assertFalse(repo.closeReport(id, "uuid-Mod", "Mod", "again", 5678L));
        assertEquals(1234L, repo.findById(id).getClosedAt());
        assertFalse(repo.closeReport(999, "uuid-Mod", "Mod", "", 1L));

        assertTrue(repo.updateNotes(id, "appealed"));
        assertEquals("appealed", repo.findById(id).getNotes());
        assertFalse(repo.updateNotes(999, "nothing"));
        assertNull(repo.findById(999));
    }

    @Test
    void storageErrorsAreLoggedAndAnsweredEmpty() {
        ReportRepository repo = plugin.getReportRepository();
        // The repository object is taken before the host stops. Every call below then meets
        // storage that is no longer running.
        host.stop();
        assertEquals(-1, report("Bob", "Eve", "spam", null));
        assertEquals(List.of(), repo.findPaginated(null, 0, 10, null, null));
        assertEquals(0, repo.countByStatus("OPEN"));
        assertNull(repo.findById(1));
        assertFalse(repo.updateNotes(1, "x"));
    }
}
