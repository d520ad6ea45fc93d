// Stand-in for Bukkit's Entity: something placed in a world until it is removed.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public abstract class Entity {
    private Location location;
    private boolean valid = true;

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location location) {
        this.location = location;
        return true;
    }

    public boolean isValid() {
        return valid;
    }

    public void remove() {
        valid = false;
        Bukkit.getServer().print("removed " + this);
    }
}
