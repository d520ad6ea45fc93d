// Stand-in for Bukkit's TextDisplay: floating text.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public class TextDisplay extends Entity {
    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // Bukkit's setText prints nothing; this logs it.
        Bukkit.getServer().print(toString());
    }

    @Override
    public String toString() {
        return "hologram at " + getLocation() + ": " + ChatColor.stripColor(text).replace("\n", " | ");
    }
}
