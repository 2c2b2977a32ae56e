/*
 * Serves moderation data and settings to the MinePanel web panel through named handlers under the
 * "moderation" addon, each tagged with a trailing group string, "reports" or "config". Report
 * handlers parse and clamp request fields, query or update the ReportRepository, and flatten each
 * Report into a map that Gson turns into JSON. Config handlers read or write through the plugin's
 * ConfigManager, which is fetched again on every request. Nothing responds until registerHandlers
 * has been called with the panel API.
 */
package renvatia.minepanelModeration.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import renvatia.minePanel.addon.AddonResponse;
import renvatia.minePanel.addon.MinePanelAPI;
import renvatia.minepanelModeration.MinepanelModeration;
import renvatia.minepanelModeration.config.ConfigManager;
import renvatia.minepanelModeration.model.Report;
import renvatia.minepanelModeration.repository.ReportRepository;

public class ModerationRoutes {

    private final MinepanelModeration plugin;
    private final ReportRepository reportRepo;
    /**
     * Every handler reuses this one Gson instance to turn maps and lists into JSON trees.
     */
    private final Gson gson = new Gson();

    public ModerationRoutes(MinepanelModeration plugin, ReportRepository reportRepo) {
        this.plugin = plugin;
        this.reportRepo = reportRepo;
    }

    public void registerHandlers(MinePanelAPI api) {

        // Reads the network mode flag and server name from the API at request time, not at
        // registration.
        api.registerAddonHandler("moderation", "network-info", req -> {
            JsonObject data = new JsonObject();
            data.addProperty("networkMode", api.isNetworkMode());
            data.addProperty("serverName", api.getServerName());
            return AddonResponse.success(data);
        }, "reports");

        // Page is zero-based and clamped to at least 0, and pageSize is clamped to the range 1 to
        // 100. For example, a pageSize of 500 becomes 100 and 0 becomes 1.
        api.registerAddonHandler("moderation", "reports", req -> {
            String status = req.getString("status");
            String search = req.getString("search");
            String server = req.getString("server");
            int page = req.getInt("page", 0);
            int pageSize = req.getInt("pageSize", 20);
            page = Math.max(0, page);
            pageSize = Math.max(1, Math.min(100, pageSize));
            // A status of "all", an empty status or a missing status all mean no status filter.
            // Calling equalsIgnoreCase on the literal tolerates a null argument.
            if ("all".equalsIgnoreCase(status) || status == null || status.isEmpty()) status = null;
            if (search != null && search.isBlank()) search = null;
            if (server != null && server.isBlank()) server = null;
            List<Report> reports = reportRepo.findPaginated(status, page, pageSize, search, server);
            // The count uses the same three filters as the page query, so totalPages describes the
            // same result set as the listed rows.
            int total = reportRepo.countReports(status, search, server);
            // The page count rounds up. For example, 41 reports with pageSize 20 give 2.05, which
            // becomes 3 pages, and 0 reports give 0 pages.
            int totalPages = (int) Math.ceil((double) total / pageSize);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Report r : reports) rows.add(reportToMap(r));
            JsonObject data = new JsonObject();
            data.add("reports", gson.toJsonTree(rows));
            data.addProperty("page", page);
            data.addProperty("pageSize", pageSize);
            data.addProperty("totalCount", total);
            data.addProperty("totalPages", totalPages);
            return AddonResponse.success(data);
        }, "reports");

        // The total is only the sum of the OPEN and CLOSED counts, so any report holding another
        // status value is left out of all three figures.
        api.registerAddonHandler("moderation", "stats", req -> {
            int open   = reportRepo.countByStatus("OPEN");
            int closed = reportRepo.countByStatus("CLOSED");
            JsonObject data = new JsonObject();
            data.addProperty("openReports",   open);
            data.addProperty("closedReports", closed);
            data.addProperty("totalReports",  open + closed);
            return AddonResponse.success(data);
        }, "reports");

        // The id arrives as a string and is parsed to a long. A missing or non-numeric id gives a
        // plain error, and an id with no matching report gives 404.
        api.registerAddonHandler("moderation", "report", req -> {
            String idStr = req.getString("id");
            if (idStr == null) return AddonResponse.error("id is required");
            long id;
            try { id = Long.parseLong(idStr); }
            catch (NumberFormatException e) { return AddonResponse.error("Invalid report ID"); }
            Report report = reportRepo.findById(id);
            if (report == null) return AddonResponse.error(404, "Report not found");
            // The flattened map becomes a JSON tree and is read back as an object for the response
            // body.
            return AddonResponse.success(gson.toJsonTree(reportToMap(report)).getAsJsonObject());
        }, "reports");

        // Closes a report on behalf of the panel, recording the fixed closer id "panel", the name
        // "Web Panel", the given notes (empty if absent) and the current time. A false result from
        // the repository is returned as a 400 error.
        api.registerAddonHandler("moderation", "close", req -> {
            String idStr = req.getString("id");
            if (idStr == null) return AddonResponse.error("id is required");
            long id;
            try { id = Long.parseLong(idStr); }
            catch (NumberFormatException e) { return AddonResponse.error("Invalid report ID"); }
            String notes = req.getString("notes", "");
            boolean ok = reportRepo.closeReport(id, "panel", "Web Panel",
                    notes, System.currentTimeMillis());
            if (!ok) return AddonResponse.error(400, "Report not found or already closed");
            return AddonResponse.success(new JsonObject());
        }, "reports");

        // Replaces the notes of one report. An absent notes field stores an empty string, and a
        // false result from the repository becomes 404.
        api.registerAddonHandler("moderation", "notes", req -> {
            String idStr = req.getString("id");
            if (idStr == null) return AddonResponse.error("id is required");
            long id;
            try { id = Long.parseLong(idStr); }
            catch (NumberFormatException e) { return AddonResponse.error("Invalid report ID"); }
            String notes = req.getString("notes", "");
            boolean ok = reportRepo.updateNotes(id, notes);
            if (!ok) return AddonResponse.error(404, "Report not found");
            return AddonResponse.success(new JsonObject());
        }, "reports");

        api.registerAddonHandler("moderation", "snapshot-get", req -> {
            ConfigManager cfg = plugin.getConfigManager();
            JsonObject data = new JsonObject();
            data.addProperty("maxMessages",   cfg.getSnapshotMaxMessages());
            data.addProperty("maxAgeMinutes", cfg.getSnapshotMaxAgeMinutes());
            return AddonResponse.success(data);
        }, "config");

        // Missing fields fall back to 5 messages and 30 minutes. Both values are passed to the
        // config manager unchanged.
        api.registerAddonHandler("moderation", "snapshot-save", req -> {
            int maxMessages   = req.getInt("maxMessages", 5);
            int maxAgeMinutes = req.getInt("maxAgeMinutes", 30);
            plugin.getConfigManager().updateSnapshotConfig(maxMessages, maxAgeMinutes);
            return AddonResponse.success(new JsonObject());
        }, "config");

        api.registerAddonHandler("moderation", "filter-get", req -> {
            ConfigManager cfg = plugin.getConfigManager();
            JsonObject data = new JsonObject();
            data.add("words",    gson.toJsonTree(cfg.getFilterWords()));
            data.add("patterns", gson.toJsonTree(cfg.getFilterRawPatterns()));
            return AddonResponse.success(data);
        }, "config");

        // Rebuilds both lists from the raw JSON, trimming each entry and dropping entries that end
        // up empty. When a field is absent or is not an array, an empty list is passed for it.
        api.registerAddonHandler("moderation", "filter-save", req -> {
            List<String> words    = new ArrayList<>();
            List<String> patterns = new ArrayList<>();
            JsonObject raw = req.getRaw();
            if (raw.has("words") && raw.get("words").isJsonArray())
                raw.getAsJsonArray("words").forEach(e -> {
                    String s = e.getAsString().trim(); if (!s.isEmpty()) words.add(s);
                });
            if (raw.has("patterns") && raw.get("patterns").isJsonArray())
                raw.getAsJsonArray("patterns").forEach(e -> {
                    String s = e.getAsString().trim(); if (!s.isEmpty()) patterns.add(s);
                });
            plugin.getConfigManager().updateFilterLists(words, patterns);
            return AddonResponse.success(new JsonObject());
        }, "config");

        // Each module map holds the shared ModuleConfig fields plus module-specific settings given
        // as alternating key/value arguments. The ad blocker adds no extras.
        api.registerAddonHandler("moderation", "modules-get", req -> {
            ConfigManager cfg = plugin.getConfigManager();
            JsonObject data = new JsonObject();
            data.add("spam",     gson.toJsonTree(moduleToMap(cfg.getSpamConfig(),    "repeat-threshold", cfg.getSpamRepeatThreshold(), "window-seconds", cfg.getSpamWindowSeconds())));
            data.add("adBlock",  gson.toJsonTree(moduleToMap(cfg.getAdBlockConfig())));
            data.add("caps",     gson.toJsonTree(moduleToMap(cfg.getCapsConfig(),    "min-length",       cfg.getCapsMinLength(),       "max-caps-percent", cfg.getCapsMaxPercent())));
            return AddonResponse.success(data);
        }, "config");

        api.registerAddonHandler("moderation", "modules-save", req -> {
            JsonObject raw = req.getRaw();
            // Both keys must be present, and only the three section names checked below are
            // accepted, before anything reaches the config manager.
            if (!raw.has("section") || !raw.has("values"))
                return AddonResponse.error("Missing section or values");
            String section = raw.get("section").getAsString();
            if (!section.equals("spam-detection") && !section.equals("ad-blocker") && !section.equals("caps-filter"))
                return AddonResponse.error("Unknown section");
            Map<String, Object> values = new HashMap<>();
            // Only primitive values are copied, typed as Boolean, Number or String, while arrays,
            // nested objects and JSON null are skipped. For example,
            // {"enabled":true,"window-seconds":10,"x":[1]} yields enabled=true and
            // window-seconds=10.
            raw.getAsJsonObject("values").entrySet().forEach(e -> {
                JsonElement el = e.getValue();
                if (el.isJsonPrimitive()) {
                    JsonPrimitive p = el.getAsJsonPrimitive();
                    if (p.isBoolean())     values.put(e.getKey(), p.getAsBoolean());
                    else if (p.isNumber()) values.put(e.getKey(), p.getAsNumber());
                    else                   values.put(e.getKey(), p.getAsString());
                }
            });
            plugin.getConfigManager().updateModule(section, values);
            return AddonResponse.success(new JsonObject());
        }, "config");
    }

    /**
     * Flattens a Report into a map whose keys become the JSON field names the panel reads.
     */
    private Map<String, Object> reportToMap(Report r) {
        Map<String, Object> m = new HashMap<>();
        m.put("id",           r.getId());
        m.put("reporterUuid", r.getReporterUuid());
        m.put("reporterName", r.getReporterName());
        m.put("reportedUuid", r.getReportedUuid());
        m.put("reportedName", r.getReportedName());
        m.put("reason",       r.getReason());
        m.put("createdAt",    r.getCreatedAt());
        m.put("status",       r.getStatus());
        m.put("closedByUuid", r.getClosedByUuid());
        m.put("closedByName", r.getClosedByName());
        m.put("closedAt",     r.getClosedAt());
        m.put("notes",        r.getNotes());
        m.put("server",       r.getServer());
        // The snapshot is stored as one newline-joined string and sent as a list of lines. For
        // example, "a\nb" gives ["a","b"], and a null or blank snapshot gives an empty list.
        String snapshot = r.getChatSnapshot();
        if (snapshot != null && !snapshot.isBlank()) {
            m.put("chatSnapshot", Arrays.asList(snapshot.split("\n")));
        } else {
            m.put("chatSnapshot", List.of());
        }
        return m;
    }

    /**
     * Extras must alternate a String key and its value, or the cast to String fails. A trailing
     * unpaired argument is ignored because the loop needs i+1 in range. For example, with 5 extras
     * the pairs at 0-1 and 2-3 are added and index 4 is dropped. Extra keys that match a shared
     * key overwrite it because they are put last.
     */
    private Map<String, Object> moduleToMap(
            ConfigManager.ModuleConfig m,
            Object... extraKeyValues) {
        Map<String, Object> map = new HashMap<>();
        map.put("enabled",               m.enabled());
        map.put("warn-player",           m.warnPlayer());
        map.put("auto-warn",             m.autoWarn());
        map.put("auto-warn-threshold",   m.autoWarnThreshold());
        map.put("auto-warn-reason",      m.autoWarnReason());
        map.put("auto-mute",             m.autoMute());
        map.put("auto-mute-threshold",   m.autoMuteThreshold());
        map.put("auto-mute-duration",    m.autoMuteDuration());
        map.put("auto-mute-reason",      m.autoMuteReason());
        for (int i = 0; i + 1 < extraKeyValues.length; i += 2) {
            map.put((String) extraKeyValues[i], extraKeyValues[i + 1]);
        }
        return map;
    }
}
