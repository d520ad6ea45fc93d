/*
 * Holds one world's chest settings, fixed once built. The second constructor lays a config section
 * over a fallback object, so a world's section only has to name the values it changes.
 */
package com.yourname.deathchest.managers;

import org.bukkit.configuration.ConfigurationSection;

/**
 * One world's settings from config.yml. chestLifetime is in seconds.
 */
public class WorldSettings {

    private final boolean enabled;
    private final int chestLifetime;
    private final double economyCost;

    public WorldSettings(boolean enabled, int chestLifetime, double economyCost) {
        this.enabled = enabled;
        this.chestLifetime = chestLifetime;
        this.economyCost = economyCost;
    }

    /**
     * Values missing from the section, or a missing section, come from the fallback.
     */
    public WorldSettings(ConfigurationSection section, WorldSettings fallback) {
        // Each key falls back on its own, so a section holding only chest-lifetime 600 laid over
        // enabled, 300 and 0 gives enabled, 600 and 0. The fallback must not be null, even when
        // the section is present.
        this(section != null ? section.getBoolean("enabled", fallback.enabled) : fallback.enabled,
                section != null ? section.getInt("chest-lifetime", fallback.chestLifetime) : fallback.chestLifetime,
                section != null ? section.getDouble("economy-cost", fallback.economyCost) : fallback.economyCost);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getChestLifetime() {
        return chestLifetime;
    }

    public double getEconomyCost() {
        // PlayerDeathListener marks a chest as paid when this value is above zero.
        return economyCost;
    }
}
