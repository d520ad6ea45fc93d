/*
 * Tests the player subcommands of /deathchest on a simulated server: help, list, info, back,
 * compass and reload. Each test makes chests with die, runs commands as a player or from the
 * console, and checks the replies and the changes in the world. Config changes made with config
 * take effect for the commands that follow them, as the delay, compass and sharing cases show.
 */
package com.yourname.deathchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CommandTest extends ServerHarness {

    @Test
    void helpListsWhatSettingsAndPermissionsAllow() throws Exception {
        Player steve = join("Steve");
        command(steve, "");
        // With the default settings, a normal player's help shows the compass and share lines but
        // hides reload and admin.
        assertGot(steve, "/deathchest compass");
        assertGot(steve, "/deathchest share <n> <player>");
        assertFalse(String.join("", steve.getMessages()).contains("/deathchest reload"));
        assertFalse(String.join("", steve.getMessages()).contains("/deathchest admin"));
        command(steve, "fly");
        assertGot(steve, "Unknown subcommand");

        Player admin = join("Admin");
        run("op Admin");
        // Turning sharing off removes the share line even for an op.
        config("sharing.enabled", false);
        command(admin, "");
        assertGot(admin, "/deathchest reload");
        assertGot(admin, "/deathchest admin - admin commands");
        assertFalse(String.join("", admin.getMessages()).contains("/deathchest share"));
    }

    @Test
    void listAndInfoShowEachChest() {
        Player steve = join("Steve");
        command(steve, "info");
        assertGot(steve, "You have no death chests.");
        die(steve, 30, "DIAMOND 3", "DIAMOND_SWORD");
        run("tp Steve 3 64 4");
        command(steve, "list");
        // Shows the location and the short time form; only the start of the time is matched.
        assertGot(steve, "- world 0 64 0 (4m 5");
        command(steve, "info");
        assertGot(steve, "Location: world 0 64 0");
        // info uses the long time form from formatTimeDetailed.
        assertGot(steve, "Time left: 4 minutes, 5");
        assertGot(steve, "Items: 2");
        assertGot(steve, "XP: 30");
        // Steve stands at 3, 64, 4 and the chest is at 0, 64, 0, so the distance is the square
        // root of 9 + 16, which is 5.
        assertGot(steve, "Distance: 5 blocks");
        run("tp Steve 0 64 0 world_nether");
        command(steve, "info");
        // In another world, info prints the text that formatDistance gives for a negative
        // distance.
        assertGot(steve, "Distance: another world");
    }

    @Test
    void backTeleportsAfterTheDelayOrAtOnce() throws Exception {
        Player steve = join("Steve");
        command(steve, "back");
        assertGot(steve, "You have no death chest to go back to.");
        die(steve, 0, "DIAMOND");
        run("tp Steve 30 64 30");
        command(steve, "back");
        // The default teleport delay is 3 seconds. The first check shows Steve has not moved one
        // tick before the teleport happens.
        assertGot(steve, "Teleporting in 3 seconds...");
        tick(58);
        assertEquals(30.0, steve.getLocation().getX());
        tick(1);
        // Lands on the centre of the chest block horizontally, at 0.5 and 0.5, and at y 64.
        assertEquals(List.of(0.5, 64.0, 0.5), coordinates(steve.getLocation()));
        assertGot(steve, "Teleported to your death chest.");

        config("teleport-delay", 0);
        run("tp Steve 30 64 30");
        command(steve, "back");
        // With a delay of 0, the player moves during the command, without waiting for any ticks.
        assertEquals(List.of(0.5, 64.0, 0.5), coordinates(steve.getLocation()));
    }

    private static List<Double> coordinates(Location location) {
        return List.of(location.getX(), location.getY(), location.getZ());
    }

    @Test
    void compassPointsAtTheNewestChest() throws Exception {
        Player steve = join("Steve");
        command(steve, "compass");
        assertGot(steve, "You have no death chest to point at.");
        die(steve, 0, "DIAMOND");
        command(steve, "compass");
        // The compass target is the block corner 0, 64, 0, not the 0.5 centre that back uses.
        assertEquals(List.of(0.0, 64.0, 0.0), coordinates(steve.getCompassTarget()));
        // Steve's inventory was emptied by the death, so the new compass goes into the first slot.
        assertEquals(Material.COMPASS, steve.getInventory().getItem(0).getType());
        config("compass-enabled", false);
        command(steve, "compass");
        assertGot(steve, "The death chest compass is disabled.");
    }

    @Test
    void reloadNeedsItsPermissionAndRebuildsOneHologramPerChest() {
        Player steve = join("Steve");
        command(steve, "reload");
        // Steve has no reload permission, which also shows that the chests below are rebuilt by
        // the console command.
        assertGot(steve, "You don't have permission to reload.");
        die(steve, 0, "DIAMOND");
        die(join("Alex"), 0, "DIAMOND");
        run("deathchest reload");
        // Two chests give exactly two displays after the reload, so the rebuild did not add
        // duplicates.
        assertEquals(2, holograms().size());
        assertTrue(holograms().get(1).startsWith("Alex's Death Chest"), holograms().toString());
    }
}
