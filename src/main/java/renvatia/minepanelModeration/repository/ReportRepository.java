/*
 * Maps the reports table to Report objects over the one connection held by
 * ModerationDatabaseManager. Filtered queries share where, which appends placeholders to the SQL
 * and their values to a list in matching order; bind then sets that list on the statement. Status
 * changes are guarded in SQL, so a repeated close shows up as zero changed rows and needs no read
 * first.
 */
package renvatia.minepanelModeration.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import renvatia.minepanelModeration.database.ModerationDatabaseManager;
import renvatia.minepanelModeration.model.Report;

/**
 * Reads and writes reports. Every value goes into SQL as a parameter; an SQL error is logged and
 * the call returns an empty list, 0, -1, null or false.
 */
public class ReportRepository {

    private final ModerationDatabaseManager db;
    private final Logger log;

    public ReportRepository(ModerationDatabaseManager db, Logger log) {
        this.db = db;
        this.log = log;
    }

    /** Stores a new OPEN report and returns its id, or -1 when it could not be stored. */
    public long createReport(String reporterUuid, String reporterName, String reportedUuid, String reportedName,
                             String reason, long createdAt, String chatSnapshot, String server) {
        String sql = "INSERT INTO reports (reporter_uuid, reporter_name, reported_uuid, reported_name, reason, "
                + "created_at, status, chat_snapshot, server) VALUES (?, ?, ?, ?, ?, ?, 'OPEN', ?, ?)";
        // getConnection is only set once initialize has run, so this repository must not be used
        // before the database is opened.
        try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
            // The eight values bind to the eight placeholders in column order. Status is written
            // as the literal OPEN, so it takes no parameter.
            bind(ps, Arrays.asList(reporterUuid, reporterName, reportedUuid, reportedName, reason, createdAt,
                    chatSnapshot, server));
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // The first generated key is the new AUTOINCREMENT id, so the first report in an
                // empty table gets 1.
                return keys.next() ? keys.getLong(1) : -1;
            }
        } catch (SQLException e) {
            log.severe("Could not store report: " + e.getMessage());
            return -1;
        }
    }

    /** Newest first; page counts from 0. */
    public List<Report> findPaginated(String status, int page, int pageSize, String search, String server) {
        List<Object> params = new ArrayList<>();
        // where adds its values to params first, and LIMIT and OFFSET are appended after them,
        // matching placeholder order. Sorting by id after created_at keeps reports with equal
        // timestamps in a fixed order, so pages do not overlap.
        String sql = "SELECT * FROM reports" + where(status, search, server, params)
                + " ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?";
        params.add(pageSize);
        // The cast makes the offset a long before multiplying, so large pages cannot overflow int;
        // page 2 with size 10 skips 20 rows.
        params.add((long) page * pageSize);
        List<Report> reports = new ArrayList<>();
        try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) reports.add(toReport(rs));
            }
        } catch (SQLException e) {
            log.severe("Could not list reports: " + e.getMessage());
        }
        return reports;
    }

    public int countReports(String status, String search, String server) {
        List<Object> params = new ArrayList<>();
        // Uses the same filters as findPaginated but no LIMIT, so the two agree on totals.
        try (PreparedStatement ps = db.getConnection().prepareStatement(
                "SELECT COUNT(*) FROM reports" + where(status, search, server, params))) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            log.severe("Could not count reports: " + e.getMessage());
            return 0;
        }
    }

    public int countByStatus(String status) {
        return countReports(status, null, null);
    }

    public Report findById(long id) {
        try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT * FROM reports WHERE id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? toReport(rs) : null;
            }
        } catch (SQLException e) {
            log.severe("Could not read report " + id + ": " + e.getMessage());
            return null;
        }
    }

    /** True only when an OPEN report was closed. */
    public boolean closeReport(long id, String closedByUuid, String closedByName, String notes, long closedAt) {
        // The status condition makes a second close, or a close of an unknown id, change no rows,
        // so update returns false.
        return update("UPDATE reports SET status = 'CLOSED', closed_by_uuid = ?, closed_by_name = ?, notes = ?, "
                + "closed_at = ? WHERE id = ? AND status = 'OPEN'", Arrays.asList(closedByUuid, closedByName, notes, closedAt, id));
    }

    /** True when the report exists. */
    public boolean updateNotes(long id, String notes) {
        // Leaves status untouched, so notes can be edited on open and closed reports alike.
        return update("UPDATE reports SET notes = ? WHERE id = ?", Arrays.asList(notes, id));
    }

    private boolean update(String sql, List<Object> params) {
        try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
            bind(ps, params);
            // Success means exactly one changed row; id is the primary key, so a match never
            // exceeds one.
            return ps.executeUpdate() == 1;
        } catch (SQLException e) {
            log.severe("Could not update report: " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds the WHERE clause for the given filters and adds their values to params. A null filter
     * is no filter; search is a case-insensitive substring of the reporter's name, the reported
     * player's name or the reason.
     */
    private static String where(String status, String search, String server, List<Object> params) {
        List<String> clauses = new ArrayList<>();
        if (status != null) {
            clauses.add("status = ?");
            params.add(status);
        }
        if (search != null) {
            // instr finds the lowered needle anywhere in each lowered column, so "Bad" matches the
            // reason "a bad word". The needle is added three times because there are three
            // placeholders.
            clauses.add("(instr(lower(reporter_name), ?) > 0 OR instr(lower(reported_name), ?) > 0 "
                    + "OR instr(lower(reason), ?) > 0)");
            String needle = search.toLowerCase(Locale.ROOT);
            params.add(needle);
            params.add(needle);
            params.add(needle);
        }
        if (server != null) {
            clauses.add("server = ?");
            params.add(server);
        }
        // With status OPEN and server lobby, this gives " WHERE status = ? AND server = ?" with
        // params [OPEN, lobby]; no filters give no WHERE at all.
        return clauses.isEmpty() ? "" : " WHERE " + String.join(" AND ", clauses);
    }

    private static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        // JDBC parameter indexes start at 1, hence i + 1. setObject lets the driver pick the type
        // for Strings, Longs and Integers alike.
        for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
    }

    private static Report toReport(ResultSet rs) throws SQLException {
        // getLong turns SQL NULL into 0, so closed_at is checked with getObject first to keep an
        // open report's closing time null.
        Long closedAt = rs.getObject("closed_at") == null ? null : rs.getLong("closed_at");
        return new Report(rs.getLong("id"), rs.getString("reporter_uuid"), rs.getString("reporter_name"),
                rs.getString("reported_uuid"), rs.getString("reported_name"), rs.getString("reason"),
                rs.getLong("created_at"), rs.getString("status"), rs.getString("closed_by_uuid"),
                rs.getString("closed_by_name"), closedAt,
                rs.getString("notes"), rs.getString("chat_snapshot"), rs.getString("server"));
    }
}
