/*
 * Moderates player chat on the asynchronous chat event by running checks in a fixed order: staff
 * or admin channel diversion, history recording, slowmode, spam, advert links, caps and the word
 * filter. The channel, slowmode, spam, advert and caps checks cancel the message and stop at their
 * first hit, while the word filter either cancels or rewrites the text. Per-player state lives in
 * concurrent maps and sets keyed by UUID, and all of it is cleared when the player quits. Each hit
 * raises a per-module violation count that can dispatch console warn or mute commands. Broadcasts,
 * notifications and commands are moved onto the main thread through the plugin scheduler.
 * getChatSnapshot reads the recorded history under the same lock the chat thread uses to write it.
 */
package renvatia.minepanelModeration.listeners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import renvatia.minepanelModeration.config.ConfigManager;
import renvatia.minepanelModeration.repository.ReportRepository;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Intercepts chat for filter, spam, ad block, caps monitoring, slowmode, and staff/admin chat channels.
 */
public class ChatListener implements Listener {

    // ── Snapshot history ──────────────────────────────────────────────────────

    private static final int HISTORY_BUFFER = 50;

    /** A single timestamped chat message in a player's history buffer. */
    private record ChatEntry(long timestamp, String message) {}

    /** Per-player ring buffer of recent chat messages, used for report snapshots. */
    private final ConcurrentHashMap<UUID, LinkedList<ChatEntry>> chatHistory =
            new ConcurrentHashMap<>();

    // ── Patterns ─────────────────────────────────────────────────────────────

    /**
     * Matches URLs, "www." links, "discord.gg/" invites, bare IPs, and common TLDs
     * (e.g. "example.com") that may appear in advert messages without a protocol.
     */
    private static final Pattern AD_PATTERN = Pattern.compile(
            "https?://|www\\.|discord\\.gg/|\\b\\d{1,3}(\\.\\d{1,3}){3}\\b"
                    + "|\\b[a-zA-Z0-9-]{2,}\\.(com|net|org|io|gg|me|xyz|co|tv|app|dev)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Owner passed to the scheduler whenever work is moved from the async chat thread onto the
     * main thread.
     */
    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final ReportRepository reportRepo;

    // ── Staff Chat / Admin Chat / Notification Mute state ────────────────────

    private final Set<UUID> staffChatEnabled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Set<UUID> adminChatEnabled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Staff in this set are skipped by notifyStaff even when they hold the notify permission.
     */
    private final Set<UUID> notifyMuted      = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // ── Slowmode state ────────────────────────────────────────────────────────

    private final ConcurrentHashMap<UUID, Long> lastChat = new ConcurrentHashMap<>();
    /**
     * Starts from the config values and is changed afterwards only through setSlowmode.
     */
    private boolean slowmodeActive;
    private int slowmodeDelay;

    // ── Violation tracking ────────────────────────────────────────────────────

    private final ConcurrentHashMap<UUID, Integer> filterViolations = new ConcurrentHashMap<>();
    /**
     * Counts are never reset except on quit, so module thresholds are compared against a total for
     * the current session.
     */
    private final ConcurrentHashMap<UUID, Integer> spamViolations   = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Integer> adViolations     = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Integer> capsViolations   = new ConcurrentHashMap<>();

    // ── Spam tracking ─────────────────────────────────────────────────────────

    /** Stores timestamps + message hashes of recent messages per player for spam analysis. */
    private final ConcurrentHashMap<UUID, LinkedList<long[]>> spamHistory = new ConcurrentHashMap<>();

    // ── Construction ─────────────────────────────────────────────────────────

    public ChatListener(JavaPlugin plugin, ConfigManager config, ReportRepository reportRepo) {
        this.plugin    = plugin;
        this.config    = config;
        this.reportRepo = reportRepo;
        this.slowmodeActive = config.isSlowmodeEnabled();
        this.slowmodeDelay  = config.getSlowmodeDelay();
    }

    // ── Slowmode accessors ───────────────────────────────────────────────────

    public boolean isSlowmodeActive() { return slowmodeActive; }

    public int getSlowmodeDelay() { return slowmodeDelay; }

    /**
     * The delay is in seconds and onChat multiplies it by 1000; with a delay of 0 the remaining
     * wait is never positive, so nothing is blocked.
     */
    public void setSlowmode(boolean active, int delaySecs) {
        this.slowmodeActive = active;
        this.slowmodeDelay  = delaySecs;
    }

    // ── Staff Chat / Admin Chat / Notify Mute accessors ──────────────────────

    public boolean isStaffChatEnabled(UUID uuid) { return staffChatEnabled.contains(uuid); }

    /** Toggle staff chat mode. Returns the new state (true = enabled). */
    public boolean toggleStaffChat(UUID uuid) {
        // Like the other toggles, the state lasts only until the player quits, because onQuit
        // removes the UUID.
        if (staffChatEnabled.contains(uuid)) {
            staffChatEnabled.remove(uuid);
            return false;
        } else {
            staffChatEnabled.add(uuid);
            return true;
        }
    }

    public boolean isAdminChatEnabled(UUID uuid) { return adminChatEnabled.contains(uuid); }

    /** Toggle admin chat mode. Returns the new state (true = enabled). */
    public boolean toggleAdminChat(UUID uuid) {
        if (adminChatEnabled.contains(uuid)) {
            adminChatEnabled.remove(uuid);
            return false;
        } else {
            adminChatEnabled.add(uuid);
            return true;
        }
    }

    public boolean isNotifyMuted(UUID uuid) { return notifyMuted.contains(uuid); }

    /** Toggle notification mute. Returns the new state (true = muted). */
    public boolean toggleNotifyMute(UUID uuid) {
        if (notifyMuted.contains(uuid)) {
            notifyMuted.remove(uuid);
            return false;
        } else {
            notifyMuted.add(uuid);
            return true;
        }
    }

    // ── Chat Event ────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage();

        // ── Staff / Admin chat channels ───────────────────────────────────────
        if (staffChatEnabled.contains(player.getUniqueId())) {
            // Returning here skips history recording, slowmode and every filter. Staff chat is
            // tested before admin chat, so a player with both toggled on speaks in staff chat.
            event.setCancelled(true);
            broadcastStaffChat(player, message);
            return;
        }
        if (adminChatEnabled.contains(player.getUniqueId())) {
            event.setCancelled(true);
            broadcastAdminChat(player, message);
            return;
        }

        // ── Record for snapshots (before any check below can block) ───────────
        recordChatMessage(player.getUniqueId(), message);

        // ── Slowmode ─────────────────────────────────────────────────────────
        if (slowmodeActive && !player.hasPermission("moderation.bypass.slowmode")) {
            long now  = System.currentTimeMillis();
            long last = lastChat.getOrDefault(player.getUniqueId(), 0L);
            // For example, with a 5 second delay and a last message 4200 ms ago, waitMs is 5000 -
            // 4200 = 800, so the message is blocked and secsLeft is ceil(0.8) = 1. A player with
            // no entry gets last = 0, so waitMs is hugely negative and the message passes.
            long waitMs = slowmodeDelay * 1000L - (now - last);
            if (waitMs > 0) {
                event.setCancelled(true);
                int secsLeft = (int) Math.ceil(waitMs / 1000.0);
                player.sendMessage(config.getMsgSlowmodeBlocked()
                        .replace("{seconds}", String.valueOf(secsLeft)));
                return;
            }
            // The timestamp is stored only for messages that pass slowmode, so blocked attempts do
            // not extend the wait. Messages later blocked by spam, ads, caps or the filter still
            // reset the timer.
            lastChat.put(player.getUniqueId(), now);
        }

        // ── Spam detection ────────────────────────────────────────────────────
        if (config.getSpamConfig().enabled()
                && !player.hasPermission("moderation.bypass.spam")
                && isSpam(player.getUniqueId(), message)) {
            // Only the first module that fires is counted, so a spammed advert adds to the spam
            // count and not to the advert count.
            event.setCancelled(true);
            handleModuleHit(player, message,
                    config.getSpamConfig(),
                    spamViolations, config.getMsgSpamWarn(), "Spam");
            return;
        }

        // ── Ad block ─────────────────────────────────────────────────────────
        if (config.getAdBlockConfig().enabled()
                && !player.hasPermission("moderation.bypass.ads")
                && AD_PATTERN.matcher(message).find()) {
            event.setCancelled(true);
            handleModuleHit(player, message,
                    config.getAdBlockConfig(),
                    adViolations, config.getMsgAdWarn(), "Advert");
            return;
        }

        // ── Caps monitoring ───────────────────────────────────────────────────
        if (config.getCapsConfig().enabled()
                && !player.hasPermission("moderation.bypass.caps")
                && isTooManyCaps(message)) {
            event.setCancelled(true);
            handleModuleHit(player, message,
                    config.getCapsConfig(),
                    capsViolations, config.getMsgCapsWarn(), "Caps");
            return;
        }

        // ── Word filter ───────────────────────────────────────────────────────
        if (config.isFilterEnabled() && !player.hasPermission("moderation.bypass.filter")) {
            String filtered = applyFilter(message);
            // A null result means no word or pattern matched.
            if (filtered != null) {
                handleFilterHit(event, player, message, filtered);
            }
        }
    }

    // ── Quit ──────────────────────────────────────────────────────────────────

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Snapshot history is removed too, so getChatSnapshot returns an empty list once the
        // player has left.
        UUID uuid = event.getPlayer().getUniqueId();
        staffChatEnabled.remove(uuid);
        adminChatEnabled.remove(uuid);
        notifyMuted.remove(uuid);
        lastChat.remove(uuid);
        filterViolations.remove(uuid);
        spamViolations.remove(uuid);
        adViolations.remove(uuid);
        capsViolations.remove(uuid);
        spamHistory.remove(uuid);
        chatHistory.remove(uuid);
    }

    // ── Snapshot history ──────────────────────────────────────────────────────

    /**
     * Records a chat message into the player's ring buffer.
     * Capped at {@value HISTORY_BUFFER} entries (oldest dropped first).
     */
    private void recordChatMessage(UUID uuid, String message) {
        LinkedList<ChatEntry> history =
                chatHistory.computeIfAbsent(uuid, k -> new LinkedList<>());
        // The list is locked because reports read it from the server thread while chat writes it.
        synchronized (history) {
            history.addLast(new ChatEntry(System.currentTimeMillis(), message));
            // Each call adds one entry, so the size can exceed the cap by at most one, and a
            // single removeFirst keeps it at 50.
            if (history.size() > HISTORY_BUFFER) {
                history.removeFirst();
            }
        }
    }

    /**
     * Returns a snapshot of recent chat lines for a player.
     * <p>
     * Messages are filtered by age (if {@code maxAgeMinutes > 0}) and then capped
     * to the {@code maxMessages} most recent after the time filter.
     * Returns the raw (unformatted) message strings in chronological order.
     */
    public List<String> getChatSnapshot(UUID uuid) {
        // Empty for players with no recorded chat, including channel-only speakers whose messages
        // are never recorded.
        LinkedList<ChatEntry> history = chatHistory.get(uuid);
        if (history == null || history.isEmpty()) return List.of();

        int maxMessages = config.getSnapshotMaxMessages();
        // A configured age of 0 yields 0 ms, which the filter below treats as no age limit; 10
        // minutes gives 600000 ms.
        long maxAgeMs   = config.getSnapshotMaxAgeMinutes() * 60_000L;
        long now        = System.currentTimeMillis();

        if (maxMessages == 0) return List.of();

        List<String> result;
        synchronized (history) {
            // Copying into a new list under the lock lets the trimming below run without holding
            // it.
            result = history.stream()
                    .filter(e -> maxAgeMs == 0 || (now - e.timestamp()) <= maxAgeMs)
                    .map(ChatEntry::message)
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        if (result.size() > maxMessages) {
            // For example, if 30 messages pass the age filter and maxMessages is 20, subList(10,
            // 30) keeps the 20 newest in their original order.
            result = result.subList(result.size() - maxMessages, result.size());
        }
        return result;
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private void broadcastStaffChat(Player sender, String message) {
        // The name is substituted before the message text is inserted, so a message containing the
        // player placeholder stays literal.
        String formatted = config.getMsgStaffChatFormat()
                .replace("{player}", sender.getName())
                .replace("{message}", message);
        // The event runs off the main thread, so delivery to players and the console is scheduled
        // as a main-thread task.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("moderation.staffchat")) p.sendMessage(formatted);
            }
            Bukkit.getConsoleSender().sendMessage(formatted);
        });
    }

    /**
     * Same flow as staff chat but with its own format and the adminchat permission.
     */
    private void broadcastAdminChat(Player sender, String message) {
        String formatted = config.getMsgAdminChatFormat()
                .replace("{player}", sender.getName())
                .replace("{message}", message);
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("moderation.adminchat")) p.sendMessage(formatted);
            }
            Bukkit.getConsoleSender().sendMessage(formatted);
        });
    }

    private boolean isSpam(UUID uuid, String message) {
        long now        = System.currentTimeMillis();
        long windowMs   = config.getSpamWindowSeconds() * 1000L;
        // Hash the normalised message so the history list stores only longs, not Strings.
        long msgHash    = message.trim().toLowerCase().hashCode();

        // Each entry is {hash, timestamp}, so index 1 is what the pruning below compares against
        // the window.
        LinkedList<long[]> history = spamHistory.computeIfAbsent(uuid, k -> new LinkedList<>());
        // Prune entries outside the window
        history.removeIf(entry -> (now - entry[1]) > windowMs);
        // Record this message
        history.addLast(new long[]{msgHash, now});

        // Count how many times this exact message appeared in the window
        long count = history.stream().filter(e -> e[0] == msgHash).count();
        // The current message is added before counting. With a threshold of 3, sending "hi" at 0,
        // 4 and 8 seconds inside a 10 second window makes the third count 3 and flags it. Blocked
        // messages stay in the history, so continued repeats stay flagged.
        return count >= config.getSpamRepeatThreshold();
    }

    private boolean isTooManyCaps(String message) {
        // Messages shorter than the configured minimum are never flagged, whatever their case.
        if (message.length() < config.getCapsMinLength()) return false;
        int upper = 0;
        int letters = 0;
        for (char c : message.toCharArray()) {
            if (Character.isLetter(c)) {
                letters++;
                if (Character.isUpperCase(c)) upper++;
            }
        }
        if (letters == 0) return false;
        // Only letters count and the percentage is truncated by integer division. "HELLo" gives 4
        // * 100 / 5 = 80, flagged with a 70 limit, while "HELLO world" gives 50 * 10 / 10... that
        // is, 5 * 100 / 10 = 50.
        return (upper * 100 / letters) >= config.getCapsMaxPercent();
    }

    private String applyFilter(String message) {
        String result = message;
        boolean matched = false;

        for (String word : config.getFilterWords()) {
            // This is a plain substring test, so a filter word also matches inside longer words.
            if (result.toLowerCase().contains(word)) {
                matched = true;
                if (config.getFilterAction() == ConfigManager.FilterAction.REPLACE) {
                    result = replaceIgnoreCase(result, word);
                }
            }
        }
        // Patterns are tested against the text after word replacement, so in REPLACE mode they see
        // masked characters where words were found.
        for (Pattern pattern : config.getFilterPatterns()) {
            if (pattern.matcher(result).find()) {
                matched = true;
                if (config.getFilterAction() == ConfigManager.FilterAction.REPLACE) {
                    // Each match becomes the replacement character repeated to the match length,
                    // with at least one character even for a zero-length match; "bad" becomes
                    // "***" when the character is "*".
                    result = pattern.matcher(result).replaceAll(m ->
                            config.getReplaceChar().repeat(Math.max(1, m.group().length())));
                }
            }
        }
        // In BLOCK mode no replacement happens, so a non-null result equals the original message.
        return matched ? result : null;
    }

    private String replaceIgnoreCase(String message, String word) {
        String replacement = config.getReplaceChar().repeat(word.length());
        // Pattern.quote makes regex symbols in the word literal, and (?i) matches the word in any
        // letter case.
        return message.replaceAll("(?i)" + Pattern.quote(word), replacement);
    }

    private void handleFilterHit(AsyncPlayerChatEvent event, Player player, String original, String filtered) {
        // BLOCK cancels the message; any other action lets the rewritten text through in place of
        // the original.
        if (config.getFilterAction() == ConfigManager.FilterAction.BLOCK) {
            event.setCancelled(true);
        } else {
            event.setMessage(filtered);
        }
        if (config.isWarnPlayer()) {
            player.sendMessage(config.getMsgFilterWarn());
        }

        // merge stores 1 on the first hit and adds 1 afterwards, so the returned total is this
        // violation's number.
        int violations = filterViolations.merge(player.getUniqueId(), 1, Integer::sum);
        // The equality test fires once per session: with a threshold of 3, the third hit warns and
        // the fourth does not.
        if (config.isAutoWarn() && violations == config.getAutoWarnThreshold()) {
            String reason = config.getAutoWarnReason();
            // The command is dispatched as the console from a main-thread task, since this handler
            // runs on the async chat thread.
            Bukkit.getScheduler().runTask(plugin, () ->
                    Bukkit.dispatchCommand(
                            Bukkit.getConsoleSender(),
                            "warn " + player.getName() + " " + reason));
        }
        // Warn and mute are checked separately, so both fire on the same hit when their thresholds
        // are equal.
        if (config.isAutoMute() && violations == config.getAutoMuteThreshold()) {
            String duration = config.getAutoMuteDuration();
            String reason   = config.getAutoMuteReason();
            Bukkit.getScheduler().runTask(plugin, () ->
                    Bukkit.dispatchCommand(
                            Bukkit.getConsoleSender(),
                            "mute " + player.getName() + " " + duration + " " + reason));
        }
        notifyStaff(player, original, "Filter");
    }

    /**
     * Counterpart of handleFilterHit for spam, ads and caps, using the module's own settings; the
     * caller has already cancelled the message.
     */
    private void handleModuleHit(Player player, String original,
                                  ConfigManager.ModuleConfig module,
                                  ConcurrentHashMap<UUID, Integer> violationMap,
                                  String warnMsg, String moduleName) {
        if (module.warnPlayer()) {
            player.sendMessage(warnMsg);
        }

        int violations = violationMap.merge(player.getUniqueId(), 1, Integer::sum);
        if (module.autoWarn() && violations == module.autoWarnThreshold()) {
            String reason = module.autoWarnReason();
            Bukkit.getScheduler().runTask(plugin, () ->
                    Bukkit.dispatchCommand(
                            Bukkit.getConsoleSender(),
                            "warn " + player.getName() + " " + reason));
        }
        if (module.autoMute() && violations == module.autoMuteThreshold()) {
            String duration = module.autoMuteDuration();
            String reason   = module.autoMuteReason();
            Bukkit.getScheduler().runTask(plugin, () ->
                    Bukkit.dispatchCommand(
                            Bukkit.getConsoleSender(),
                            "mute " + player.getName() + " " + duration + " " + reason));
        }
        notifyStaff(player, original, moduleName);
    }

    private void notifyStaff(Player player, String original, String moduleName) {
        // Staff see the original text, even when the filter let a masked version through.
        String notifyMsg = config.getPrefix()
                + " §7[" + moduleName + "] §f" + player.getName()
                + " §7sent: §c" + original;
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // The mute set is read inside the main-thread task, so a toggle made before the
                // task runs is respected.
                if (p.hasPermission("moderation.notify") && !notifyMuted.contains(p.getUniqueId())) {
                    p.sendMessage(notifyMsg);
                }
            }
        });
    }
}
