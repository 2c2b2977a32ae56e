/*
 * Holds one player report as a plain value object. The reporter, the reported player, the reason,
 * the creation time, the server and a chat snapshot are fixed at construction. The status, the
 * closing details and the notes can be changed later through setters. No method checks or links
 * these fields to each other, so callers keep the status and the closing fields consistent.
 */
package renvatia.minepanelModeration.model;

public class Report {
    private final long id;
    private final String reporterUuid;
    private final String reporterName;
    private final String reportedUuid;
    private final String reportedName;
    private final String reason;
    private final long createdAt;
    private String status;

    private String closedByUuid;
    private String closedByName;
    /**
     * Boxed so it can hold null, unlike createdAt, which is a primitive long and always has a
     * value.
     */
    private Long closedAt;
    private String notes;
    private final String chatSnapshot;
    private final String server;

    /**
     * Stores every argument exactly as given, with no null, empty or range checks, so null closing
     * fields and notes are accepted.
     */
    public Report(long id, String reporterUuid, String reporterName, String reportedUuid, String reportedName,
                  String reason, long createdAt, String status, String closedByUuid, String closedByName, 
                  Long closedAt, String notes, String chatSnapshot, String server) {
        this.id = id;
        this.reporterUuid = reporterUuid;
        this.reporterName = reporterName;
        this.reportedUuid = reportedUuid;
        this.reportedName = reportedName;
        this.reason = reason;
        this.createdAt = createdAt;
        this.status = status;
        this.closedByUuid = closedByUuid;
        this.closedByName = closedByName;
        this.closedAt = closedAt;
        this.notes = notes;
        this.chatSnapshot = chatSnapshot;
        this.server = server;
    }

    public long getId() {
        return id;
    }

    public String getReporterUuid() {
        return reporterUuid;
    }

    public String getReporterName() {
        return reporterName;
    }

    public String getReportedUuid() {
        return reportedUuid;
    }

    public String getReportedName() {
        return reportedName;
    }

    public String getReason() {
        return reason;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getStatus() {
        return status;
    }

    public String getClosedByUuid() {
        return closedByUuid;
    }

    public String getClosedByName() {
        return closedByName;
    }

    /**
     * May return null, so callers that unbox this into a long must check for null first.
     */
    public Long getClosedAt() {
        return closedAt;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Changes only the status; closedByUuid, closedByName and closedAt keep their old values
     * unless their own setters are also called.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public void setClosedByUuid(String closedByUuid) {
        this.closedByUuid = closedByUuid;
    }

    public void setClosedByName(String closedByName) {
        this.closedByName = closedByName;
    }

    public void setClosedAt(Long closedAt) {
        this.closedAt = closedAt;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getChatSnapshot() {
        return chatSnapshot;
    }

    public String getServer() {
        return server;
    }
}
