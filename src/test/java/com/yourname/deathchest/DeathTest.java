/*
 * Tests what happens to a player's drops at death. The first test checks the chest block, its tag
 * and name, the saved YAML entry, the XP, the hologram, the effects and the chat, and then a bad
 * chest material. The other tests cover a death with nothing to store, the per-player chest limit,
 * a spot with no floor, and how the search for a free block handles water, opaque blocks and
 * glass. The spot helper reads a saved chest's block coordinates.
 */
package com.yourname.deathchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class DeathTest extends ServerHarness {

    @Test
    void deathPutsDropsAndXpIntoATaggedChest() throws Exception {
        Player steve = join("Steve");
        // Two stacks of 40 diamonds are saved as 64 and 16, as the contents check below shows, so
        // the hologram counts three stacks.
        String chestId = die(steve, 120, "DIAMOND 40", "DIAMOND 40", "DIAMOND_SWORD");

        assertEquals(Material.CHEST, world.getBlockAt(0, 64, 0).getType());
        Chest chest = (Chest) world.getBlockAt(0, 64, 0).getState();
        // The death-chest key is stored as a BYTE, which is how the plug-in recognises its own
        // chest blocks.
        assertTrue(chest.getPersistentDataContainer().has(plugin.getDeathChestKey(), PersistentDataType.BYTE));
        assertEquals("Steve's Death Chest", chest.getCustomName());
        ConfigurationSection saved = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "chests.yml"))
                .getConfigurationSection("chests." + chestId);
        assertEquals(steve.getUniqueId().toString(), saved.getString("owner"));
        // The location is saved as a world name plus whole block coordinates.
        assertEquals(List.of("world", 0, 64, 0), List.of(saved.getString("world"), saved.getInt("x"), saved.getInt("y"), saved.getInt("z")));
        assertEquals(List.of(Map.of("type", "DIAMOND", "amount", 64), Map.of("type", "DIAMOND", "amount", 16),
                Map.of("type", "DIAMOND_SWORD", "amount", 1)), saved.getMapList("contents"));
        assertEquals(120, saved.getInt("storedXp"));
        assertEquals(0, steve.getTotalExperience());
        // The drops were taken off the death event, so nothing lands on the ground.
        assertTrue(drops().isEmpty());
        assertTrue(holograms().get(0).startsWith("Steve's Death Chest\nItems: 3 XP: 120"), holograms().get(0));
        // Twenty PORTAL particles are played at the centre of the block where the chest was
        // created.
        assertTrue(world.getEffects().contains("particle PORTAL x20 at world 0.5 64.5 0.5"), world.getEffects().toString());
        // Messages sent with sendMessage begin with the "[DeathChest]" prefix from messages.yml.
        assertGot(steve, "[DeathChest] Your items are safe in a death chest at world 0 64 0.");
        assertGot(steve, "Your chest also holds 120 XP.");

        // A block that makes no chest falls back to CHEST, for placing and for removing.
        config("chest-material", "STONE");
        run("deathchest admin delete Steve");
        // Deleting removes the CHEST block even though chest-material is now set to STONE.
        assertEquals(Material.AIR, world.getBlockAt(0, 64, 0).getType());
        die(steve, 0, "DIAMOND");
        assertEquals(Material.CHEST, world.getBlockAt(0, 64, 0).getType());
    }

    @Test
    void deathWithNothingMakesNoChest() {
        // With no items and 0 XP, the listener returns before anything is stored, so no chests
        // section is ever created.
        die(join("Steve"), 0);
        assertEquals(null, plugin.getChestsConfig().getConfigurationSection("chests"));
    }

    @Test
    void chestLimitAndMissingFloorDropTheItems() throws Exception {
        // With a limit of one chest, a second death leaves its items on the ground.
        config("max-chests-per-player", 1);
        Player steve = join("Steve");
        die(steve, 0, "DIAMOND");
        die(steve, 0, "IRON_INGOT");
        assertGot(steve, "You already have 1 death chests");
        assertEquals(List.of("IRON_INGOT x1"), drops());

        Player alex = join("Alex");
        run("tp Alex 0.5 200 0.5");
        // Alex dies at y 200, where no chest can be placed, so his pearls drop as items instead.
        die(alex, 0, "ENDER_PEARL 3");
        assertGot(alex, "No room for a death chest");
        assertEquals(List.of("IRON_INGOT x1", "ENDER_PEARL x3"), drops());
    }

    @Test
    void searchPassesOverLiquidAndOccludedSpotsAndPrefersUp() {
        Player steve = join("Steve");
        run("setblock 1 64 0 WATER");
        // With water placed at x 1, the chest ends up at x -1 rather than on the death spot.
        assertEquals(List.of(-1, 64, 0), spot(die(steve, 0, "DIAMOND")));

        run("tp Steve 10.5 64 0.5");
        run("setblock 10 65 0 STONE");
        // Stone directly above the death spot pushes the chest one block over to x 9.
        assertEquals(List.of(9, 64, 0), spot(die(steve, 0, "DIAMOND")));
        run("setblock 10 65 0 GLASS");
        // Glass in the same place does not block the spot, so the chest stays at x 10.
        assertEquals(List.of(10, 64, 0), spot(die(steve, 0, "DIAMOND")));

        // Two up scores 1.2 and two down 4.0, so the chest goes on the glass above.
        run("tp Steve 20.5 66 0.5");
        run("setblock 20 67 0 GLASS");
        assertEquals(List.of(20, 68, 0), spot(die(steve, 0, "DIAMOND")));
    }

    private List<Integer> spot(String chestId) {
        ConfigurationSection chest = chest(chestId);
        return List.of(chest.getInt("x"), chest.getInt("y"), chest.getInt("z"));
    }
}
