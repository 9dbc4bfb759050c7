/*
 * Exercises /reg as a regular player. It covers the help page, voting until the threshold starts a
 * regeneration, the order in which vote refusals are checked, vote expiry, the voting menu, the
 * status list and tab completion. Steve joins as admin to build arenas and Alex as a plain player,
 * both on a fresh server for each test.
 */
package dev.obralix;

import static dev.obralix.TestServer.said;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import dev.obralix.models.Arena;
import dev.obralix.models.RegenerationTask;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /reg: help, vote, menu, status and tab completion. */
class PlayerCommandsTest {
    @TempDir
    Path dir;
    TestServer t;
    Player admin;
    Player alex;

    @BeforeEach
    void start() throws Exception {
        t = new TestServer(dir);
        admin = t.join("Steve", true);
        alex = t.join("Alex", false);
    }

    @Test
    void helpForNoOrUnknownSubcommand() {
        t.run(alex, "reg");
        t.run(alex, "reg dance");
        // Both a missing subcommand and an unknown one fall back to the help page, so its header
        // appears twice.
        assertEquals(2, alex.getMessages().stream().filter(m -> m.equals("━━━ ObraLix Commands ━━━")).count());
        assertTrue(said(alex, "/reg vote <arena> - Vote to regenerate"));
    }

    @Test
    void votesReachingTheThresholdStartARegeneration() throws Exception {
        t.saveArena(admin, "a1");
        // The threshold is lowered to 2 so that two voters are enough; the 1/5 counts in the other
        // tests show the default is 5.
        t.config("voting.required-votes", 2);
        t.run(alex, "reg vote a1");
        t.tick(1);
        assertTrue(said(alex, "You voted to regenerate a1. (1/2)"));
        assertTrue(said(admin, "a1 has 1/2 votes to regenerate."));
        // Admins get the progress line, and the voter sees the same count in a boss bar.
        assertEquals("Vote Progress | a1 | 1/2", Server.plain(alex.getBossBars().getFirst().name()));

        Player bob = t.join("Bob", false);
        // A1 in capitals still counts toward a1, so vote names match without regard to case.
        t.run(bob, "reg vote A1");
        t.tick(1);
        assertTrue(said(alex, "Enough votes! a1 will regenerate."));
        assertTrue(said(alex, "Arena a1 is about to regenerate."));
        // Reaching the threshold starts a countdown task and resets the arena's votes to zero.
        assertEquals(RegenerationTask.State.COUNTDOWN, t.plugin.getRegenerationManager().getTask("a1").getState());
        assertEquals(0, t.plugin.getVoteManager().getVoteCount("a1"));
    }

    @Test
    void voteRefusalsComeInTheirOrder() throws Exception {
        t.saveArena(admin, "a1");
        // The refusals are checked in this order: unknown arena, disabled arena, then an arena
        // that is already regenerating.
        t.run(alex, "reg vote nope");
        assertTrue(said(alex, "No arena named nope."));

        Arena arena = t.plugin.getArenaManager().getArena("a1");
        arena.setEnabled(false);
        t.run(alex, "reg vote a1");
        assertTrue(said(alex, "Arena a1 is disabled."));
        arena.setEnabled(true);
        arena.setRegenerating(true);
        t.run(alex, "reg vote a1");
        assertTrue(said(alex, "Arena a1 is regenerating, try again later."));
        arena.setRegenerating(false);

        // With no name and one candidate the vote goes to it; the cooldown is checked before the
        // repeat vote, so a repeat inside the cooldown is told to wait.
        t.run(alex, "reg vote");
        assertTrue(said(alex, "You voted to regenerate a1. (1/5)"));
        t.run(alex, "reg vote a1");
        assertTrue(said(alex, "before voting again."));
        // Setting the cooldown to zero lets the repeat-vote check be reached.
        t.config("voting.vote-cooldown", 0);
        t.run(alex, "reg vote a1");
        assertTrue(said(alex, "You already voted for a1."));

        t.plugin.getArenaManager().createArena("a2");
        // With two arenas, a bare vote can no longer pick one, so the player is asked for a name.
        t.run(alex, "reg vote");
        assertTrue(said(alex, "Name the arena to vote for"));
        t.run(t.server.getConsoleSender(), "reg vote a1");
        assertTrue(t.consoleSaid("Only players can use this command."));
    }

    @Test
    void votesExpire() throws Exception {
        t.saveArena(admin, "a1");
        // An expiry of 1 keeps the vote through 19 ticks and drops it by tick 21, matching one
        // second at 20 ticks a second.
        t.config("voting.vote-expiry", 1);
        t.run(alex, "reg vote a1");
        t.tick(19);
        assertEquals(1, t.plugin.getVoteManager().getVoteCount("a1"));
        t.tick(2);
        assertEquals(0, t.plugin.getVoteManager().getVoteCount("a1"));
    }

    @Test
    void menuShowsArenasAndAClickVotes() {
        t.saveArena(admin, "a1");
        t.run(alex, "reg menu");
        Inventory menu = alex.getOpenInventory();
        // One arena fits in a single 9-slot row, and slot 8 holds an extra item.
        assertEquals(9, menu.getSize());
        assertEquals("a1", Server.plain(menu.getItem(0).getItemMeta().displayName()));
        assertNotNull(menu.getItem(8));

        // Clicking an arena votes for it and closes the menu.
        assertTrue(t.clickSlot(alex, 0, false, false));
        assertTrue(said(alex, "You voted to regenerate a1. (1/5)"));
        assertEquals(null, alex.getOpenInventory());
    }

    @Test
    void statusShowsVotesOrProgress() {
        t.run(alex, "reg status");
        assertTrue(said(alex, "No arenas configured."));
        t.saveArena(admin, "a1");
        t.run(alex, "reg status");
        assertTrue(said(alex, "» a1 | Ready | 0/5 votes"));
        t.run(admin, "rg force a1");
        t.run(alex, "reg status");
        // Once the arena is forced, its line shows progress instead of the vote count.
        assertTrue(said(alex, "» a1 | Regenerating | 0%"));
        assertTrue(said(alex, "ObraLix Arena Status"));
    }

    @Test
    void tabCompletion() {
        t.saveArena(admin, "a1");
        assertEquals(List.of("vote", "menu", "status"), t.server.complete(alex, "reg "));
        assertEquals(List.of("vote"), t.server.complete(alex, "reg V"));
        assertEquals(List.of("a1"), t.server.complete(alex, "reg vote "));
        // Removing obralix.vote hides arena names from completion and also refuses the vote
        // itself.
        alex.setPermission("obralix.vote", false);
        assertEquals(List.of(), t.server.complete(alex, "reg vote "));
        t.run(alex, "reg vote a1");
        assertTrue(said(alex, "You do not have permission to do that."));
        assertFalse(said(alex, "You voted"));
    }
}
