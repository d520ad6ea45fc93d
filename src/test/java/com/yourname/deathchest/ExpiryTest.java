/*
 * Tests the expiry cleanup by moving a chest's saved timestamps back and running the timer. The
 * first test follows a paid chest through three runs, one stage each: a warning, then the expired
 * flag, then archiving into expired-chests.yml, with its items dropped. The second test archives a
 * chest whose world sets a longer lifetime, restores it with /deathchest admin restore, and checks
 * that the owner, contents, XP and lifetime come back.
 */
package com.yourname.deathchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class ExpiryTest extends ServerHarness {

    /**
     * Moves the chest's clock back by the given seconds and lets one cleanup run.
     */
    private void age(ConfigurationSection chest, String key, long seconds) {
        chest.set(key, System.currentTimeMillis() - seconds * 1000L);
        tick(20);
    }

    @Test
    void cleanupWarnsThenFlagsThenArchivesOneStageARun() throws Exception {
        // A cost above zero makes the new chest a paid one.
        config("worlds.world.economy-cost", 10);
        config("drop-items-on-expire", true);
        Player steve = join("Steve");
        String chestId = die(steve, 7, "DIAMOND 3");
        ConfigurationSection chest = chest(chestId);

        // With the default lifetime of 300 seconds, 250 seconds old leaves 50, which is within the
        // 60-second notice, so the owner is warned but the chest has not expired.
        age(chest, "createdAt", 250);
        assertGot(steve, "Your death chest expires in ");
        assertFalse(chest.getBoolean("expired"));

        // At 301 seconds old the chest is past its 300-second lifetime and is flagged as expired.
        age(chest, "createdAt", 301);
        assertTrue(chest.getBoolean("expired"));
        assertGot(steve, "Your death chest has expired.");
        // The run that flags the expiry leaves isPaid set; only the next run clears it.
        assertTrue(chest.getBoolean("isPaid"));
        tick(20);
        assertFalse(chest.getBoolean("isPaid"));
        // The extra run does not send the expiry message a second time.
        assertEquals(1, steve.getMessages().stream().filter(message -> message.contains("has expired")).count());

        // 61 seconds after expiring is past the default 60-second grace period, so the chest is
        // archived.
        age(chest, "expiredAt", 61);
        assertNull(chest(chestId));
        assertEquals(Material.AIR, world.getBlockAt(0, 64, 0).getType());
        // drop-items-on-expire is on, so the chest's diamonds fall on the ground when the block is
        // removed.
        assertEquals(List.of("DIAMOND x3"), drops());
        assertEquals(List.of(), holograms());
        assertTrue(world.getEffects().contains("sound ENTITY_ITEM_BREAK at world 0.5 64.5 0.5"));
        ConfigurationSection expired = plugin.getExpiredChestsConfig().getConfigurationSection("expired");
        // The archive entry is stored under a new key below "expired" and keeps the owner's UUID.
        assertEquals(steve.getUniqueId().toString(), expired.getString(expired.getKeys(false).iterator().next() + ".owner"));
    }

    @Test
    void adminRestorePutsArchivedChestsBackWithTheirLifetime() throws Exception {
        run("deathchest admin restore");
        assertGot(server.getConsoleSender().getMessages(), "There are no expired chests to restore.");

        // A 600-second world lifetime means the chest must be 601 seconds old to expire.
        config("worlds.world.chest-lifetime", 600);
        Player steve = join("Steve");
        ConfigurationSection chest = chest(die(steve, 7, "DIAMOND 3"));
        age(chest, "createdAt", 601);
        age(chest, "expiredAt", 61);
        assertEquals(Material.AIR, world.getBlockAt(0, 64, 0).getType());

        run("deathchest admin restore");
        assertGot(server.getConsoleSender().getMessages(), "Restored 1 expired chests.");
        Chest restored = (Chest) world.getBlockAt(0, 64, 0).getState();
        assertTrue(restored.getPersistentDataContainer().has(plugin.getDeathChestKey(), PersistentDataType.BYTE));
        // The restored chest is looked up by its owner, so the test does not depend on which id it
        // gets.
        ConfigurationSection entry = chest(plugin.getChestManager().findChestIdByOwner(steve.getUniqueId()));
        assertEquals(steve.getUniqueId().toString(), entry.getString("owner"));
        assertEquals(List.of(Map.of("type", "DIAMOND", "amount", 3)), entry.getMapList("contents"));
        assertEquals(7, entry.getInt("storedXp"));
        // The world's 600-second lifetime is kept on the chest as customLifetime.
        assertEquals(600, entry.getInt("customLifetime"));
        tick(20);
        // One more cleanup run leaves the restored chest unexpired.
        assertFalse(entry.getBoolean("expired"));
        // A restore empties the archive.
        assertTrue(plugin.getExpiredChestsConfig().getConfigurationSection("expired").getKeys(false).isEmpty());
    }
}
