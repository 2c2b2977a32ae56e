/*
 * Reads a Bukkit plugin's YAML config into typed fields and serves them through getters. Numbers
 * are clamped to floors or ranges, and message text has '&' turned into section-sign color codes.
 * The constructor writes the default file if none exists, stamps the version, then loads. reload
 * re-reads the file from disk, while the update methods write into the in-memory config, save it,
 * and either patch fields directly or call load again. Most message getters prepend a shared
 * prefix.
 */
package renvatia.minepanelModeration.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {

    /**
     * migrate compares this with config-version, which reads as 0 when the key is missing. Any
     * lower value is overwritten with this number and saved.
     */
    private static final int CURRENT_VERSION = 1;
    /**
     * Already uses section-sign codes, so it skips color(). The prefixed message getters join it
     * to the message with one space.
     */
    private static final String PREFIX = "\u00a78[\u00a7bMinePanel\u00a78]";

    /**
     * load picks BLOCK only when chat-filter.action upper-cases to exactly "BLOCK". Any other
     * text, such as "block " or a typo, falls back to REPLACE.
     */
    public enum FilterAction { BLOCK, REPLACE }

    private final JavaPlugin plugin;
    private final Logger log;

    // Chat filter
    private boolean filterEnabled;
    private FilterAction filterAction;
    private String replaceChar;
    private boolean warnPlayer;
    private String warnMessage;
    private boolean autoWarn;
    private int autoWarnThreshold;
    private String autoWarnReason;
    private boolean autoMute;
    private int autoMuteThreshold;
    private String autoMuteDuration;
    private String autoMuteReason;
    /**
     * Lower-cased both by load and by updateFilterLists.
     */
    private List<String> filterWords;
    /**
     * After load this may still hold patterns that failed to compile, so its size can exceed
     * filterPatterns. After updateFilterLists the two lists line up index for index.
     */
    private List<String> filterRawPatterns;
    private List<Pattern> filterPatterns;

    // Spam detection
    private ModuleConfig spamConfig;
    private int spamRepeatThreshold;
    private int spamWindowSeconds;

    // Ad blocker
    private ModuleConfig adBlockConfig;

    // Caps filter
    private ModuleConfig capsConfig;
    private int capsMinLength;
    private int capsMaxPercent;

    // Slowmode
    private boolean slowmodeEnabled;
    private int slowmodeDelay;

    // Reports
    private int reportCooldown;

    // Snapshot
    private int snapshotMaxMessages;
    private int snapshotMaxAgeMinutes;

    // Messages
    private String msgNoPermission;
    private String msgPlayerNotFound;
    private String msgCannotReportSelf;
    private String msgReportSubmitted;
    private String msgReportCooldown;
    private String msgReportUsage;
    private String msgStaffNotifyReport;
    private String msgChatClearBroadcast;
    private String msgStaffChatOn;
    private String msgStaffChatOff;
    private String msgStaffChatFormat;
    private String msgAdminChatOn;
    private String msgAdminChatOff;
    private String msgAdminChatFormat;
    private String msgSlowmodeSet;
    private String msgSlowmodeDisabled;
    private String msgSlowmodeBlocked;
    private String msgFilterWarn;
    private String msgSpamWarn;
    private String msgAdWarn;
    private String msgCapsWarn;
    private String msgReloadSuccess;

    /**
     * saveDefaultConfig runs first so a fresh install has a file to migrate. migrate runs before
     * load, so its stamped version is in the config that load reads.
     */
    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        plugin.saveDefaultConfig();
        migrate();
        load();
    }

    /**
     * saveDefaultConfig does not overwrite an existing file, so user values are kept and only
     * config-version is added. Example: a file without the key reads 0, and 0 < 1, so it is set to
     * 1 and saved.
     */
    private void migrate() {
        FileConfiguration cfg = plugin.getConfig();
        int version = cfg.getInt("config-version", 0);
        if (version < CURRENT_VERSION) {
            plugin.saveDefaultConfig();
            cfg.set("config-version", CURRENT_VERSION);
            plugin.saveConfig();
        }
    }

    /**
     * reloadConfig discards in-memory changes that were never saved, including values set through
     * setSlowmodeEnabled and setSlowmodeDelay, before load rebuilds every field.
     */
    public void reload() {
        plugin.reloadConfig();
        load();
    }

    private void load() {
        FileConfiguration cfg = plugin.getConfig();

        // Chat filter
        filterEnabled = cfg.getBoolean("chat-filter.enabled", true);
        // The default applies only when the key is absent. Upper-casing makes "block" and "Block"
        // match.
        String action = cfg.getString("chat-filter.action", "REPLACE").toUpperCase();
        filterAction = action.equals("BLOCK") ? FilterAction.BLOCK : FilterAction.REPLACE;
        replaceChar = cfg.getString("chat-filter.replace-char", "*");
        warnPlayer = cfg.getBoolean("chat-filter.warn-player", true);
        warnMessage = color(cfg.getString("chat-filter.warn-message", "&cYou cannot say that!"));
        autoWarn = cfg.getBoolean("chat-filter.auto-warn", false);
        // Thresholds are floored at 1, so 0 or -3 in the file becomes 1.
        autoWarnThreshold = Math.max(1, cfg.getInt("chat-filter.auto-warn-threshold", 3));
        autoWarnReason = cfg.getString("chat-filter.auto-warn-reason", "Inappropriate language in chat");
        autoMute = cfg.getBoolean("chat-filter.auto-mute", false);
        autoMuteThreshold = Math.max(1, cfg.getInt("chat-filter.auto-mute-threshold", 5));
        autoMuteDuration = cfg.getString("chat-filter.auto-mute-duration", "1h");
        autoMuteReason = cfg.getString("chat-filter.auto-mute-reason", "Inappropriate language in chat");
        // The stream's toList result is unmodifiable, so it is copied into an ArrayList.
        filterWords = new ArrayList<>(cfg.getStringList("chat-filter.words").stream()
                .map(String::toLowerCase).toList());
        filterRawPatterns = new ArrayList<>(cfg.getStringList("chat-filter.patterns"));
        filterPatterns = new ArrayList<>();
        // Each pattern is compiled case-insensitive. A bad one is logged and skipped but stays in
        // filterRawPatterns.
        for (String raw : filterRawPatterns) {
            try {
                filterPatterns.add(Pattern.compile(raw, Pattern.CASE_INSENSITIVE));
            } catch (PatternSyntaxException e) {
                log.warning("Invalid chat-filter pattern ignored: " + raw + " — " + e.getMessage());
            }
        }

        // Each module gets its own fallback values. For example, an empty spam-detection section
        // gives disabled, warn at 2, and mute at 4 for "10m".
        spamConfig = loadModule(cfg, "spam-detection", 2, "Spamming in chat", 4, "10m", "Spamming in chat");
        // The floor is 2, not 1, so a configured 1 or 0 becomes 2.
        spamRepeatThreshold = Math.max(2, cfg.getInt("spam-detection.repeat-threshold", 3));
        spamWindowSeconds = Math.max(1, cfg.getInt("spam-detection.window-seconds", 10));

        adBlockConfig = loadModule(cfg, "ad-blocker", 1, "Advertising in chat", 2, "1h", "Advertising in chat");

        capsConfig = loadModule(cfg, "caps-filter", 3, "Excessive caps in chat", 5, "5m", "Excessive caps in chat");
        capsMinLength = Math.max(1, cfg.getInt("caps-filter.min-length", 6));
        // Clamped to 1..100, so 150 becomes 100 and 0 becomes 1.
        capsMaxPercent = Math.min(100, Math.max(1, cfg.getInt("caps-filter.max-caps-percent", 70)));

        slowmodeEnabled = cfg.getBoolean("slowmode.enabled", false);
        // A delay of 0 is allowed here; only negative numbers are raised to 0.
        slowmodeDelay = Math.max(0, cfg.getInt("slowmode.delay-seconds", 3));

        reportCooldown = Math.max(0, cfg.getInt("reports.cooldown-seconds", 60));

        // Negative snapshot limits become 0, the same clamp that updateSnapshotConfig applies.
        snapshotMaxMessages = Math.max(0, cfg.getInt("chat-snapshot.max-messages", 5));
        snapshotMaxAgeMinutes = Math.max(0, cfg.getInt("chat-snapshot.max-age-minutes", 30));

        // color only swaps '&', so placeholders such as {player}, {seconds} and {reason} stay in
        // the stored text.
        msgNoPermission = color(cfg.getString("messages.no-permission", "&cYou don't have permission to do that."));
        msgPlayerNotFound = color(cfg.getString("messages.player-not-found", "&cPlayer not found: &f{player}"));
        msgCannotReportSelf = color(cfg.getString("messages.cannot-report-self", "&cYou cannot report yourself."));
        msgReportSubmitted = color(cfg.getString("messages.report-submitted", "&aYour report has been submitted. Staff have been notified."));
        msgReportCooldown = color(cfg.getString("messages.report-cooldown", "&cPlease wait &f{seconds}&c more second(s) before submitting another report."));
        msgReportUsage = color(cfg.getString("messages.report-usage", "&cUsage: /report <player> <reason>"));
        msgStaffNotifyReport = color(cfg.getString("messages.staff-notify-report", "&8[&cReport&8] &f{reporter} &7reported &f{reported}&7: &f{reason}"));
        msgChatClearBroadcast = color(cfg.getString("messages.chatclear-broadcast", "&7Chat was cleared by &f{staff}&7."));
        msgStaffChatOn = color(cfg.getString("messages.staff-chat-on", "&aStaff chat &2enabled&a. Your messages will only be seen by staff."));
        msgStaffChatOff = color(cfg.getString("messages.staff-chat-off", "&cStaff chat &4disabled&c."));
        msgStaffChatFormat = color(cfg.getString("messages.staff-chat-format", "&8[&cStaff&8] &7{player}&f: {message}"));
        msgAdminChatOn = color(cfg.getString("messages.admin-chat-on", "&aAdmin chat &2enabled&a. Your messages will only be seen by admins."));
        msgAdminChatOff = color(cfg.getString("messages.admin-chat-off", "&cAdmin chat &4disabled&c."));
        msgAdminChatFormat = color(cfg.getString("messages.admin-chat-format", "&8[&4Admin&8] &7{player}&f: {message}"));
        msgSlowmodeSet = color(cfg.getString("messages.slowmode-set", "&aSlowmode set to &f{seconds}&a second(s)."));
        msgSlowmodeDisabled = color(cfg.getString("messages.slowmode-disabled", "&aSlowmode has been disabled."));
        msgSlowmodeBlocked = color(cfg.getString("messages.slowmode-blocked", "&cSlowmode is active. Please wait &f{seconds}&c more second(s)."));
        msgFilterWarn = color(cfg.getString("messages.filter-warn", "&cYou cannot say that!"));
        msgSpamWarn = color(cfg.getString("messages.spam-warn", "&cPlease don't spam!"));
        msgAdWarn = color(cfg.getString("messages.ad-warn", "&cAdvertising is not allowed!"));
        msgCapsWarn = color(cfg.getString("messages.caps-warn", "&cPlease don't use excessive caps!"));
        msgReloadSuccess = color(cfg.getString("messages.reload-success", "&aMinepanel-Moderation configuration reloaded."));
    }

    /**
     * Every module defaults to disabled, warn-player on, and auto-warn and auto-mute off. Both
     * thresholds are floored at 1 whatever the file or default says.
     */
    private ModuleConfig loadModule(FileConfiguration cfg, String section, int defaultWarnThreshold, String defaultWarnReason,
            int defaultMuteThreshold, String defaultMuteDuration, String defaultMuteReason) {
        return new ModuleConfig(
                cfg.getBoolean(section + ".enabled", false),
                cfg.getBoolean(section + ".warn-player", true),
                cfg.getBoolean(section + ".auto-warn", false),
                Math.max(1, cfg.getInt(section + ".auto-warn-threshold", defaultWarnThreshold)),
                cfg.getString(section + ".auto-warn-reason", defaultWarnReason),
                cfg.getBoolean(section + ".auto-mute", false),
                Math.max(1, cfg.getInt(section + ".auto-mute-threshold", defaultMuteThreshold)),
                cfg.getString(section + ".auto-mute-duration", defaultMuteDuration),
                cfg.getString(section + ".auto-mute-reason", defaultMuteReason)
        );
    }

    // --- Chat filter getters ---
    public boolean isFilterEnabled() { return filterEnabled; }
    public FilterAction getFilterAction() { return filterAction; }
    public String getReplaceChar() { return replaceChar; }
    public boolean isWarnPlayer() { return warnPlayer; }
    public boolean isAutoWarn() { return autoWarn; }
    public int getAutoWarnThreshold() { return autoWarnThreshold; }
    public String getAutoWarnReason() { return autoWarnReason; }
    public boolean isAutoMute() { return autoMute; }
    public int getAutoMuteThreshold() { return autoMuteThreshold; }
    public String getAutoMuteDuration() { return autoMuteDuration; }
    public String getAutoMuteReason() { return autoMuteReason; }
    public List<String> getFilterWords() { return filterWords; }
    public List<String> getFilterRawPatterns() { return filterRawPatterns; }
    public List<Pattern> getFilterPatterns() { return filterPatterns; }

    // --- Module getters ---
    public ModuleConfig getSpamConfig() { return spamConfig; }
    public int getSpamRepeatThreshold() { return spamRepeatThreshold; }
    public int getSpamWindowSeconds() { return spamWindowSeconds; }
    public ModuleConfig getAdBlockConfig() { return adBlockConfig; }
    public ModuleConfig getCapsConfig() { return capsConfig; }
    public int getCapsMinLength() { return capsMinLength; }
    public int getCapsMaxPercent() { return capsMaxPercent; }
    public boolean isSlowmodeEnabled() { return slowmodeEnabled; }
    /**
     * Changes only the field and never writes to the config. The next reload, or any updateModule
     * call (which runs load), restores the configured value.
     */
    public void setSlowmodeEnabled(boolean v) { this.slowmodeEnabled = v; }
    public int getSlowmodeDelay() { return slowmodeDelay; }
    public void setSlowmodeDelay(int v) { this.slowmodeDelay = v; }
    public int getReportCooldown() { return reportCooldown; }
    public int getSnapshotMaxMessages() { return snapshotMaxMessages; }
    public int getSnapshotMaxAgeMinutes() { return snapshotMaxAgeMinutes; }

    // --- Message getters ---
    public String getPrefix() { return PREFIX; }
    /**
     * Each of these returns PREFIX, a space, then the colored text.
     */
    public String getMsgNoPermission() { return PREFIX + " " + msgNoPermission; }
    public String getMsgPlayerNotFound() { return PREFIX + " " + msgPlayerNotFound; }
    public String getMsgCannotReportSelf() { return PREFIX + " " + msgCannotReportSelf; }
    public String getMsgReportSubmitted() { return PREFIX + " " + msgReportSubmitted; }
    public String getMsgReportCooldown() { return PREFIX + " " + msgReportCooldown; }
    public String getMsgReportUsage() { return PREFIX + " " + msgReportUsage; }
    public String getMsgStaffNotifyReport() { return PREFIX + " " + msgStaffNotifyReport; }
    /**
     * No prefix is added here, unlike most message getters.
     */
    public String getMsgChatClearBroadcast() { return msgChatClearBroadcast; }
    public String getMsgStaffChatOn() { return PREFIX + " " + msgStaffChatOn; }
    public String getMsgStaffChatOff() { return PREFIX + " " + msgStaffChatOff; }
    /**
     * Returned without the prefix, as getMsgAdminChatFormat is.
     */
    public String getMsgStaffChatFormat() { return msgStaffChatFormat; }
    public String getMsgAdminChatOn() { return PREFIX + " " + msgAdminChatOn; }
    public String getMsgAdminChatOff() { return PREFIX + " " + msgAdminChatOff; }
    public String getMsgAdminChatFormat() { return msgAdminChatFormat; }
    public String getMsgSlowmodeSet() { return PREFIX + " " + msgSlowmodeSet; }
    public String getMsgSlowmodeDisabled() { return PREFIX + " " + msgSlowmodeDisabled; }
    public String getMsgSlowmodeBlocked() { return PREFIX + " " + msgSlowmodeBlocked; }
    public String getMsgFilterWarn() { return PREFIX + " " + msgFilterWarn; }
    public String getMsgSpamWarn() { return PREFIX + " " + msgSpamWarn; }
    public String getMsgAdWarn() { return PREFIX + " " + msgAdWarn; }
    public String getMsgCapsWarn() { return PREFIX + " " + msgCapsWarn; }
    public String getMsgReloadSuccess() { return PREFIX + " " + msgReloadSuccess; }

    /**
     * Compiles everything before touching any field, so a bad pattern never leaves the lists
     * half-updated. Example: ["ab+", "("] gives one compiled pattern and validRaw ["ab+"], and "("
     * is dropped from memory and from the saved file.
     */
    public void updateFilterLists(List<String> words, List<String> rawPatterns) {
        List<Pattern> compiled = new ArrayList<>();
        List<String> validRaw = new ArrayList<>();
        for (String raw : rawPatterns) {
            try {
                compiled.add(Pattern.compile(raw, Pattern.CASE_INSENSITIVE));
                validRaw.add(raw);
            } catch (PatternSyntaxException e) {
                log.warning("Invalid chat-filter pattern rejected: " + raw + " — " + e.getMessage());
            }
        }
        // Fresh lists are assigned rather than edited in place, so lists returned earlier by the
        // getters keep their old contents.
        this.filterWords = new ArrayList<>(words.stream().map(String::toLowerCase).toList());
        this.filterRawPatterns = validRaw;
        this.filterPatterns = compiled;
        // Words are saved as the caller passed them, not lower-cased. load lower-cases them again
        // on the next read.
        plugin.getConfig().set("chat-filter.words", words);
        plugin.getConfig().set("chat-filter.patterns", validRaw);
        plugin.saveConfig();
    }

    /**
     * Values are clamped before being stored and saved, so -5 is written as 0.
     */
    public void updateSnapshotConfig(int maxMessages, int maxAgeMinutes) {
        this.snapshotMaxMessages = Math.max(0, maxMessages);
        this.snapshotMaxAgeMinutes = Math.max(0, maxAgeMinutes);
        plugin.getConfig().set("chat-snapshot.max-messages", this.snapshotMaxMessages);
        plugin.getConfig().set("chat-snapshot.max-age-minutes", this.snapshotMaxAgeMinutes);
        plugin.saveConfig();
    }

    /**
     * Each entry is written as section.key with no checks, saved, and then load rebuilds every
     * field with its clamps. Example: caps-filter with max-caps-percent 150 saves 150, but
     * getCapsMaxPercent returns 100. load also resets slowmode to its configured values.
     */
    public void updateModule(String section, Map<String, Object> values) {
        FileConfiguration cfg = plugin.getConfig();
        values.forEach((k, v) -> cfg.set(section + "." + k, v));
        plugin.saveConfig();
        load();
    }

    /**
     * Null becomes an empty string. Every '&' is replaced, including a literal one, so "Tom &
     * Jerry" gains a section sign before the space.
     */
    private static String color(String s) {
        if (s == null) return "";
        return s.replace("&", "\u00a7");
    }

    /**
     * An immutable set of values per module. load builds new instances, so a caller still holding
     * an older ModuleConfig keeps the old values.
     */
    public record ModuleConfig(
            boolean enabled,
            boolean warnPlayer,
            boolean autoWarn,
            int autoWarnThreshold,
            String autoWarnReason,
            boolean autoMute,
            int autoMuteThreshold,
            String autoMuteDuration,
            String autoMuteReason
    ) {}
}
