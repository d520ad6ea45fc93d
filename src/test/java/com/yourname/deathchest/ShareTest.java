/*
 * Tests the share, unshare and listshares subcommands, which all pick a chest by its number in the
 * owner's list. Steve dies twice at the same spot, and the listing is expected to show the second
 * chest one block higher at 0 65 0, with Alex only on that one. The second test walks through the
 * refusals in turn (missing argument, bad or absent number, self, offline or unknown player,
 * duplicate, over the configured limit), and each one is checked as a message Steve receives.
 */
package com.yourname.deathchest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ShareTest extends ServerHarness {

    @Test
    void shareUnshareAndListsharesNumberChestsAlike() {
        Player steve = join("Steve");
        Player alex = join("Alex");
        String first = die(steve, 0, "DIAMOND");
        // The second death is at the same spot, and the listing below expects this chest one block
        // higher.
        die(steve, 0, "IRON_INGOT");
        command(steve, "share 2 Alex");
        assertGot(steve, "Shared the chest with Alex.");
        assertGot(alex, "Steve shared a death chest with you.");
        command(steve, "listshares");
        assertGot(steve, "1. world 0 64 0: None");
        assertGot(steve, "2. world 0 65 0: Alex");
        // Chest 1 keeps an empty list, so number 2 reached the second chest.
        assertEquals(List.of(), chest(first).getStringList("sharedPlayers"));

        command(steve, "unshare 2 Alex");
        assertGot(steve, "Stopped sharing the chest with Alex.");
        assertGot(alex, "Steve stopped sharing a death chest with you.");
        // With Alex removed the list is empty, and the reply is expected to say not shared with
        // anyone rather than naming Alex.
        command(steve, "unshare 2 Alex");
        assertGot(steve, "That chest is not shared with anyone.");
    }

    @Test
    void shareRefusesBadInput() throws Exception {
        Player steve = join("Steve");
        join("Alex");
        join("Sam");
        command(steve, "share 1");
        assertGot(steve, "Usage: /deathchest share <chest number> <player>");
        command(steve, "share 1 Alex");
        // No death yet, so there is no chest 1.
        assertGot(steve, "No chest with that number");
        die(steve, 0, "DIAMOND");
        command(steve, "share x Alex");
        command(steve, "share 2 Alex");
        // "x" is not a number and 2 is past the one chest; with the refusal before the death that
        // makes 3 such messages.
        assertEquals(3, steve.getMessages().stream().filter(m -> m.contains("No chest with that number")).count());
        command(steve, "share 1 Steve");
        assertGot(steve, "You can't share a chest with yourself.");
        command(steve, "share 1 Nobody");
        assertGot(steve, "Nobody is not online.");
        // Sam is known but offline, and gets the same reply as a name that never joined.
        run("quit Sam");
        command(steve, "share 1 Sam");
        assertGot(steve, "Sam is not online.");
        command(steve, "share 1 Alex");
        command(steve, "share 1 Alex");
        assertGot(steve, "The chest is already shared with Alex.");
        command(steve, "unshare 1 Nobody");
        // The online check also comes first for unshare.
        assertGot(steve, "Nobody is not online.");

        config("sharing.max-players", 1);
        run("join Sam");
        command(steve, "share 1 Sam");
        // With the limit at 1 and Alex already holding that place, Sam is refused.
        assertGot(steve, "A chest can be shared with at most 1 players.");
        command(steve, "unshare 1 Sam");
        // Alex is still on the list, so the reply names Sam instead of saying the chest is
        // unshared.
        assertGot(steve, "The chest is not shared with Sam.");
    }
}
