// Stand-in for the Bukkit API, not the real server: an online player. An operator holds every
// permission; others hold the ones given at join.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
    private final UUID uuid;
    private final boolean op;
    private final Set<String> permissions;

    public Player(String name, boolean op, Set<String> permissions) {
        super(name);
        this.uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.permissions = permissions;
    }

    public UUID getUniqueId() { return uuid; }

    @Override
    public boolean hasPermission(String permission) { return op || permissions.contains(permission); }
}
