/*
 * Loads chat messages from messages.yml and formats them. format looks up a key, falls back to
 * "Missing message: " plus the key, replaces each placeholder with its value and then translates &
 * colour codes. reload must run before any send or format method, because the messages stay null
 * until then; DeathChest.loadConfigValues calls it. The time, distance, timestamp and item-name
 * helpers only format values and are used for holograms and command output.
 */
package com.yourname.deathchest.managers;

import com.yourname.deathchest.DeathChest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Messages from messages.yml in the data folder, with '&' colour codes. Placeholders come in
 * pairs: "%x%", value.
 */
public class MessageManager {

    private final DeathChest plugin;
    /**
     * Null until the first reload, and replaced as a whole on each reload.
     */
    private FileConfiguration messages;

    public MessageManager(DeathChest plugin) {
        this.plugin = plugin;
    }

    /**
     * Writes the default messages.yml when it is missing, then reads it.
     */
    public void reload() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            // Copies the default messages.yml bundled with the plug-in into the data folder; false
            // means an existing file is not overwritten.
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public void sendMessage(CommandSender sender, String key, String... placeholders) {
        // Without a prefix key, the prefix is empty.
        sender.sendMessage(color(messages.getString("prefix", "")) + format(key, placeholders));
    }

    public void sendMessageNoPrefix(CommandSender sender, String key, String... placeholders) {
        sender.sendMessage(format(key, placeholders));
    }

    public String getRawMessage(String key) {
        return format(key);
    }

    private String format(String key, String... placeholders) {
        String message = messages.getString(key, "Missing message: " + key);
        // Reads the placeholders two at a time, so an odd last name without a value is ignored.
        // For example, ("%x%", "5", "%y%") replaces only %x%, and every occurrence of it.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            message = message.replace(placeholders[i], placeholders[i + 1]);
        }
        // Colours are translated after replacement, so & codes inside placeholder values are
        // translated too.
        return color(message);
    }

    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Short form: 45s, 5m 30s, 2h 5m.
     */
    public String formatTime(long seconds) {
        // For example, 45 gives "45s", 245 gives "4m 5s", and 7500 gives "2h 5m", with the seconds
        // dropped once the value reaches an hour.
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return seconds / 60 + "m " + seconds % 60 + "s";
        return seconds / 3600 + "h " + seconds % 3600 / 60 + "m";
    }

    /**
     * Long form: 1 hour, 5 minutes, 3 seconds. Zero parts are left out.
     */
    public String formatTimeDetailed(long seconds) {
        List<String> parts = new ArrayList<>();
        // For example, 3725 gives "1 hour, 2 minutes, 5 seconds", and 3600 gives just "1 hour".
        if (seconds >= 3600) parts.add(unit(seconds / 3600, "hour"));
        if (seconds % 3600 >= 60) parts.add(unit(seconds % 3600 / 60, "minute"));
        // When nothing else was added, 0 still gives "0 seconds".
        if (seconds % 60 > 0 || parts.isEmpty()) parts.add(unit(seconds % 60, "second"));
        return String.join(", ", parts);
    }

    private String unit(long value, String name) {
        // Only a value of exactly 1 stays singular, so 0 gives "0 seconds".
        return value + " " + name + (value == 1 ? "" : "s");
    }

    /**
     * A negative distance means the chest is not in the player's world.
     */
    public String formatDistance(double distance) {
        if (distance < 0) return "another world";
        // Rounded to the nearest whole block, so 4.6 gives "5 blocks".
        return Math.round(distance) + " blocks";
    }

    public String formatTimestamp(long epochMillis) {
        // A new formatter is made on each call and uses the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(epochMillis));
    }

    /**
     * DIAMOND_SWORD becomes Diamond Sword.
     */
    public String formatItemName(String materialName) {
        StringBuilder name = new StringBuilder();
        // Splits on underscores after lower-casing; empty pieces from doubled or leading
        // underscores are skipped, so "__STONE" gives "Stone".
        for (String word : materialName.toLowerCase().split("_")) {
            if (word.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
