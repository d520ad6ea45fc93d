/*
 * Tests the /deathchest admin subcommands on a simulated server through the shared ServerHarness
 * helpers. The first test covers the permission check, the help text and the reply for a missing
 * chest, both from the console and from an op. The second test makes a chest, then lists, views,
 * teleports to and deletes it, and checks that the block and the hologram are gone.
 */
package com.yourname.deathchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class AdminTest extends ServerHarness {

    /**
     * Messages sent to the console build up over the whole test, so later checks can also see
     * earlier replies.
     */
    private List<String> console() {
        return server.getConsoleSender().getMessages();
    }

    @Test
    void adminCommandsNeedThePermissionAndReportMissingChests() {
        Player steve = join("Steve");
        command(steve, "admin list");
        // Steve is not an op, so he is refused before the subcommand runs.
        assertGot(steve, "You don't have permission to use admin commands.");
        run("deathchest admin");
        assertGot(console(), "/deathchest admin restore - put expired chests back");
        run("deathchest admin list");
        assertGot(console(), "There are no death chests.");
        run("deathchest admin delete");
        assertGot(console(), "Name a player.");
        run("deathchest admin delete Nobody");
        run("deathchest admin view Nobody");
        // Both delete and view answer a missing owner the same way, so the reply must appear
        // twice.
        assertEquals(2, console().stream().filter(m -> m.contains("That player has no death chest.")).count());
        Player admin = join("Admin");
        run("op Admin");
        command(admin, "admin tp Nobody");
        assertGot(admin, "That player has no death chest.");
        run("deathchest admin tp Steve");
        // A teleport needs a player to move, so the console is refused.
        assertGot(console(), "Only a player can use this command.");
    }

    @Test
    void adminListViewTeleportAndDelete() {
        Player steve = join("Steve");
        String chestId = die(steve, 0, "DIAMOND 3", "DIAMOND_SWORD");
        // Steve logs out so the admin commands are checked against an owner who is offline.
        run("quit Steve");
        run("deathchest admin list");
        // Only the start of the time is given, so the exact seconds left do not affect the check.
        assertGot(console(), "- Steve: world 0 64 0 (4m 5");
        run("deathchest admin view Steve");
        assertGot(console(), "Steve's death chest holds:");
        // The chest holds "DIAMOND 3", which is shown as "Diamond x3" by formatItemName.
        assertGot(console(), "- Diamond x3");
        assertGot(console(), "- Diamond Sword x1");

        Player admin = join("Admin");
        run("op Admin");
        run("tp Admin 50 64 50");
        command(admin, "admin tp Steve");
        // The chest is at block x 0, and the admin lands on that block's centre at 0.5.
        assertEquals(0.5, admin.getLocation().getX());
        assertGot(admin, "Teleported to Steve's death chest.");

        run("deathchest admin delete Steve");
        assertGot(console(), "Deleted Steve's death chest.");
        // A delete removes the chest's stored entry, its block and its hologram.
        assertNull(chest(chestId));
        assertEquals(Material.AIR, world.getBlockAt(0, 64, 0).getType());
        assertEquals(List.of(), holograms());
    }
}
