// Stand-in for the Bukkit API, not the real server: whoever runs commands and receives messages.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;

public abstract class CommandSender {
    private final String name;
    private final List<String> received = new ArrayList<>();

    protected CommandSender(String name) { this.name = name; }

    public String getName() { return name; }

    public abstract boolean hasPermission(String permission);

    /** Keeps the text with its colour codes stripped and prints it as {@code [NAME] text}. */
    public void sendMessage(String message) {
        String plain = message.replaceAll("\u00a7.", "");
        received.add(plain);
        Bukkit.getServer().print("[" + name + "] " + plain);
    }

    public List<String> getReceived() { return received; }
}
