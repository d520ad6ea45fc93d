/*
 * Plays the death-chest effects. Each public method picks a particle and a sound and passes them
 * to play, which centres them on the block at the given location.
 */
package com.yourname.deathchest.managers;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;

/**
 * A particle and a sound at a death chest when it is created, opened or expires.
 */
public class EffectsManager {

    public void playCreateEffects(Location location) {
        play(location, Particle.PORTAL, Sound.BLOCK_ENDER_CHEST_CLOSE);
    }

    public void playOpenEffects(Location location) {
        play(location, Particle.END_ROD, Sound.BLOCK_CHEST_OPEN);
    }

    public void playExpireEffects(Location location) {
        play(location, Particle.CLOUD, Sound.ENTITY_ITEM_BREAK);
    }

    private void play(Location location, Particle particle, Sound sound) {
        World world = location.getWorld();
        // A location without a world gets no effect at all.
        if (world == null) return;
        // Centres the effect on the block, so a chest at 0, 64, 0 plays at 0.5, 64.5, 0.5, as
        // ExpiryTest checks.
        Location center = new Location(world, location.getBlockX() + 0.5, location.getBlockY() + 0.5, location.getBlockZ() + 0.5);
        world.spawnParticle(particle, center, 20);
        world.playSound(center, sound, 1.0f, 1.0f);
    }
}
