// Stand-in for Bukkit's Player: an online or offline player with messages, permissions, XP,
// a location, an inventory and an open inventory view.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

public class Player extends OfflinePlayer implements CommandSender {
    private final List<String> messages = new ArrayList<>();
    private final Inventory inventory = new Inventory(36, "Inventory");
    private boolean online;
    private boolean op;
    private Location location;
    private int totalExperience;
    private Inventory openInventory;
    private Location compassTarget;

    public Player(UUID id, String name, Location location) {
        super(id, name);
        this.location = location;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        Bukkit.getServer().print("[" + getName() + "] " + ChatColor.stripColor(message));
    }

    /**
     * Stand-in only: every message this player received.
     */
    public List<String> getMessages() {
        return messages;
    }

    /**
     * The node's default from plugin.yml decides: true, false, op or not op (undeclared: op).
     */
    @Override
    public boolean hasPermission(String node) {
        // Only the plugin.yml default counts here, and permissions granted through attachments,
        // which Bukkit's Player also checks, never apply.
        return switch (Bukkit.getServer().getPermissionDefault(node)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * This always succeeds and fires no event, while Bukkit's teleport fires a PlayerTeleportEvent
     * and returns false when that event is cancelled.
     */
    public boolean teleport(Location location) {
        this.location = location;
        Bukkit.getServer().print(getName() + " teleported to " + location);
        return true;
    }

    /**
     * Only the total grows here, while Bukkit also raises the level and the progress bar.
     */
    public void giveExp(int amount) {
        totalExperience += amount;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void setTotalExperience(int totalExperience) {
        this.totalExperience = totalExperience;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        Bukkit.getServer().print(getName() + " opened " + inventory);
    }

    /**
     * Stand-in only: the inventory view this player has open, or null.
     */
    public Inventory getOpenInventory() {
        return openInventory;
    }

    /**
     * Closes the open view and tells the listeners.
     */
    public void closeInventory() {
        Inventory closed = openInventory;
        if (closed != null) {
            openInventory = null;
            Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(this, closed));
        }
    }

    public Location getCompassTarget() {
        return compassTarget;
    }

    public void setCompassTarget(Location compassTarget) {
        this.compassTarget = compassTarget;
    }
}
