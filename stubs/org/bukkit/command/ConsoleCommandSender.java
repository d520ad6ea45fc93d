// Stand-in for Bukkit's ConsoleCommandSender: holds every permission; prints what it is sent.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public class ConsoleCommandSender implements CommandSender {
    private final List<String> messages = new ArrayList<>();

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        Bukkit.getServer().print("[console] " + ChatColor.stripColor(message));
    }

    /**
     * Stand-in only: every message the console received.
     */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public boolean hasPermission(String node) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
