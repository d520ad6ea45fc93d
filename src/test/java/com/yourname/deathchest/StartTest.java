/*
 * Checks start-up and persistence: after loading, the data folder holds config.yml and
 * messages.yml and an economy is found; a chest made before stop() is written to chests.yml and
 * its hologram removed, and a new server on the same folder rebuilds the hologram and opens the
 * same contents. The second test switches a world off through the config and reload, and expects
 * the death to drop the items normally with no chest stored.
 */
package com.yourname.deathchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class StartTest extends ServerHarness {

    @Test
    void startWiresThePluginAndStopSavesWhatARestartRebuilds() throws Exception {
        assertTrue(new File(plugin.getDataFolder(), "config.yml").isFile());
        assertTrue(new File(plugin.getDataFolder(), "messages.yml").isFile());
        assertNotNull(DeathChest.getEconomy());
        Player steve = join("Steve");
        command(steve, "list");
        assertGot(steve, "You have no death chests.");
        String chestId = die(steve, 0, "DIAMOND 3");

        server.stop();
        // world still holds the stopped server's world, so this checks that stopping removed its
        // hologram entities.
        assertTrue(holograms().isEmpty());
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "chests.yml"));
        assertEquals(steve.getUniqueId().toString(), saved.getString("chests." + chestId + ".owner"));

        // The same folder gives back server-state.yml and the plug-in's files; the fields are
        // reassigned so the harness stops this server.
        server = new Server(folder, null);
        plugin = (DeathChest) server.loadPlugin();
        world = server.getWorld("world");
        assertEquals(1, holograms().size());
        assertTrue(holograms().get(0).contains("Items: 1"), holograms().get(0));
        assertTrue(holograms().get(0).contains("Steve's Death Chest"), holograms().get(0));
        // The new server has no players, so Steve gets the same name-based UUID again and matches
        // the saved owner.
        steve = join("Steve");
        run("click Steve 0 64 0");
        assertEquals("\"Steve's Death Chest\" (54 slots): DIAMOND x3", steve.getOpenInventory().toString());
    }

    @Test
    void reloadPicksUpAnEditedConfig() throws Exception {
        Player steve = join("Steve");
        config("worlds.world.enabled", false);
        assertGot(server.getConsoleSender().getMessages(), "Settings and messages reloaded.");
        die(steve, 0, "DIAMOND 3");
        assertGot(steve, "Death chests are off in this world");
        // Exactly one stack is on the ground: the three diamonds, dropped as one.
        assertEquals(List.of("DIAMOND x3"), drops());
        // Not even an empty chests section was created.
        assertNull(plugin.getChestsConfig().getConfigurationSection("chests"));
    }
}
