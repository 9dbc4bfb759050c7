/*
 * Drives /rg on a test server from an op player, a non-op player and the console. Each test checks
 * the messages, files, world blocks, boss bars and GUI inventories a subcommand leaves behind.
 * Every test gets a fresh server in its own temporary folder, so arenas and files never carry over
 * between tests.
 */
package dev.obralix;

import static dev.obralix.TestServer.said;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.obralix.models.Arena;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /rg: every subcommand, the wand and the admin GUI. */
class AdminCommandsTest {
    @TempDir
    Path dir;
    TestServer t;
    Player steve;

    /**
     * Steve joins with true and acts as admin throughout; players joined with false are refused
     * admin subcommands.
     */
    @BeforeEach
    void start() throws Exception {
        t = new TestServer(dir);
        steve = t.join("Steve", true);
    }

    @Test
    void createChecksNameThenExistence() {
        // The order of checks is permission first, then the name pattern, then the duplicate
        // check; the console case shows that create needs a player.
        Player alex = t.join("Alex", false);
        t.run(alex, "rg create a1");
        assertTrue(said(alex, "You do not have permission to do that."));
        t.run(steve, "rg create bad-name");
        assertTrue(said(steve, "Arena names use letters, digits and _ only"));
        t.run(steve, "rg create a1");
        assertTrue(said(steve, "Arena a1 created."));
        // A1 clashes with a1, so arena names are matched without regard to case.
        t.run(steve, "rg create A1");
        assertTrue(said(steve, "Arena A1 already exists."));
        t.console("rg create a2");
        assertTrue(t.consoleSaid("Only players can use this command."));
    }

    @Test
    void wandSelectsTwoCornersAndSaveWritesTheArena() {
        t.run(steve, "rg create a1");
        t.run(steve, "rg wand");
        assertEquals(Material.GOLDEN_AXE, steve.getInventory().getItemInMainHand().getType());
        // interact returns whether the click was handled, and its boolean picks the corner: true
        // sets corner 1, false sets corner 2.
        assertTrue(t.interact(steve, true, 0, 64, 0));
        assertTrue(said(steve, "Corner 1 set to 0, 64, 0."));
        assertTrue(t.interact(steve, false, 9, 68, 9));
        assertTrue(said(steve, "Corner 2 set to 9, 68, 9."));
        t.run(steve, "rg save a1");
        // The save finishes on a later tick, so the message and files are checked after three
        // ticks. Corners 0,64,0 and 9,68,9 give 10 * 5 * 10 = 500 blocks.
        t.tick(3);
        assertTrue(said(steve, "Arena a1 saved with 500 blocks."));
        assertTrue(new File(t.dataFolder, "arenas/a1.yml").isFile());
        assertTrue(new File(t.dataFolder, "schematics/a1.schem").isFile());

        // Any other item in hand leaves the click alone.
        steve.getInventory().setItemInMainHand(new ItemStack(Material.STONE));
        assertFalse(t.interact(steve, true, 5, 64, 5));
        assertFalse(said(steve, "Corner 1 set to 5"));
    }

    @Test
    void saveNeedsAKnownArenaAndASelection() {
        t.run(steve, "rg save nope");
        assertTrue(said(steve, "No arena named nope."));
        t.run(steve, "rg create a1");
        t.run(steve, "rg save a1");
        assertTrue(said(steve, "Select both corners with the wand first."));
        // A refused save must leave no arena file behind.
        assertFalse(new File(t.dataFolder, "arenas/a1.yml").exists());
    }

    @Test
    void forceRestoresEveryBlock() throws Exception {
        t.saveArena(steve, "a1");
        // These layers are captured before the damage and compared again after the restore.
        List<String> floor = t.materials(64);
        List<String> stairs = t.materials(65);
        Player alex = t.join("Alex", false);
        // Alex stands inside the arena so the evacuation can be observed.
        alex.teleport(new Location(t.world(), 25, 65, 25));

        t.fill(20, 64, 20, 29, 64, 29, "minecraft:cobblestone");
        t.fill(20, 65, 20, 29, 65, 20, "minecraft:oak_stairs[facing=south,half=bottom]");
        // Evacuation happens at once on force, before any tick runs; the restore itself needs the
        // 20 ticks that follow.
        t.run(steve, "rg force a1");
        assertTrue(said(alex, "Steve forced a regeneration of a1."));
        assertTrue(said(alex, "You were moved out of a1 while it regenerates."));
        assertFalse(t.plugin.getArenaManager().getArena("a1").contains(alex.getLocation()));
        t.tick(20);

        assertEquals(floor, t.materials(64));
        assertEquals(stairs, t.materials(65));
        assertTrue(said(alex, "Arena a1 has been regenerated!"));
        // The region box holds 300 blocks, but the report counts the 110 blocks stored in the
        // snapshot.
        assertTrue(said(steve, "20 64 20 to 29 66 29: 110/110 blocks"));
        assertEquals("✓ DONE! | Arena is ready", alex.getTitle());
        assertTrue(alex.getBossBars().isEmpty());
        Arena arena = t.plugin.getArenaManager().getArena("a1");
        assertEquals(1, arena.getRegenCount());
        assertFalse(arena.isRegenerating());
        // The counter is written to the arena file as well as kept in memory.
        assertEquals(1, YamlConfiguration.loadConfiguration(new File(t.dataFolder, "arenas/a1.yml")).getInt("regenCount"));

        t.run(steve, "rg force nope");
        assertTrue(said(steve, "No arena named nope."));
        t.run(steve, "rg create empty");
        // An arena that was created but never saved has no region, so force refuses to start.
        t.run(steve, "rg force empty");
        assertTrue(said(steve, "Failed to start regeneration. Check the arena has a saved region."));
    }

    @Test
    void adminGuiClicks() {
        t.saveArena(steve, "a1");
        t.run(steve, "rg gui");
        Inventory gui = steve.getOpenInventory();
        assertEquals(27, gui.getSize());
        // Arena buttons start at slot 9 and are green while the arena is enabled; slot 22 holds
        // the reload button.
        assertEquals(Material.GREEN_CONCRETE, gui.getItem(9).getType());
        assertEquals(Material.COMPARATOR, gui.getItem(22).getType());

        // The two flags choose the kind of click. Per these assertions, the first flag alone
        // toggles enabled, both flags clear votes, and neither flag forces a regeneration.
        t.clickSlot(steve, 9, true, false);
        assertTrue(said(steve, "Arena a1 disabled."));
        assertFalse(t.plugin.getArenaManager().getArena("a1").isEnabled());
        // The inventory is redrawn on a later tick, so the colour is checked only after two ticks.
        t.tick(2);
        assertEquals(Material.RED_CONCRETE, steve.getOpenInventory().getItem(9).getType());
        t.clickSlot(steve, 9, true, false);
        assertTrue(said(steve, "Arena a1 enabled."));
        t.tick(2);

        t.plugin.getVoteManager().castVote(t.join("Alex", false), "a1");
        t.clickSlot(steve, 9, true, true);
        assertTrue(said(steve, "Cleared votes for a1"));
        assertEquals(0, t.plugin.getVoteManager().getVoteCount("a1"));

        t.run(steve, "rg gui");
        t.clickSlot(steve, 22, false, false);
        assertTrue(said(steve, "Configuration reloaded."));

        t.run(steve, "rg gui");
        t.clickSlot(steve, 9, false, false);
        assertTrue(said(steve, "Steve forced a regeneration of a1."));
        assertTrue(t.plugin.getRegenerationManager().isRegenerating("a1"));
    }

    @Test
    void reloadRereadsMessagesFromDisk() throws Exception {
        Path messages = t.dataFolder.toPath().resolve("messages.yml");
        // Rewriting the file shows that reload reads messages.yml from disk rather than keeping
        // the old text.
        Files.writeString(messages, Files.readString(messages).replace("Configuration reloaded.", "Reloaded from disk."));
        t.run(steve, "rg reload");
        assertTrue(said(steve, "Reloaded from disk."));
        Player alex = t.join("Alex", false);
        // Holding obralix.admin alone is not enough to reload, while Steve, joined as admin,
        // passes.
        alex.setPermission("obralix.admin", true);
        t.run(alex, "rg reload");
        assertTrue(said(alex, "You do not have permission to do that."));
    }

    @Test
    void infoShowsTheRegion() {
        t.saveArena(steve, "a1");
        t.run(steve, "rg info a1");
        assertTrue(said(steve, "World: world"));
        assertTrue(said(steve, "Pos1: 20, 64, 20"));
        assertTrue(said(steve, "Pos2: 29, 66, 29"));
        // 300 is the full box, 10 * 3 * 10, from corners 20,64,20 and 29,66,29.
        assertTrue(said(steve, "Blocks: 300"));
        assertTrue(said(steve, "Last regen: Never"));
    }

    @Test
    void debugShowsRunningTasks() {
        t.run(steve, "rg debug");
        assertTrue(said(steve, "No active regeneration tasks."));
        t.saveArena(steve, "a1");
        t.run(steve, "rg force a1");
        t.run(steve, "rg debug");
        // Straight after force, the task is in COUNTDOWN and nothing has been placed yet.
        assertTrue(said(steve, "Arena: a1 | State: COUNTDOWN | Progress: 0%"));
        assertTrue(said(steve, "Initiator: Steve"));
        assertTrue(said(steve, "TPS: 20.0"));
    }

    @Test
    void deleteRemovesArenaAndFile() {
        t.saveArena(steve, "a1");
        // Unlike create, delete works from the console.
        t.console("rg delete a1");
        assertTrue(t.consoleSaid("Arena a1 deleted."));
        assertNull(t.plugin.getArenaManager().getArena("a1"));
        assertFalse(new File(t.dataFolder, "arenas/a1.yml").exists());
        t.console("rg delete a1");
        assertTrue(t.consoleSaid("No arena named a1."));
    }

    @Test
    void evacuatedPlayersLandOnTheArenaSpawn() {
        t.saveArena(steve, "a1");
        steve.teleport(new Location(t.world(), 40, 65, 40));
        // The spawn reaches the file a tick later, hence tick(1) before the file is read.
        t.run(steve, "rg setspawn a1");
        t.tick(1);
        assertEquals(40.0, YamlConfiguration.loadConfiguration(new File(t.dataFolder, "arenas/a1.yml")).getDouble("spawn.x"));
        Player alex = t.join("Alex", false);
        alex.teleport(new Location(t.world(), 25, 65, 25));
        t.run(steve, "rg force a1");
        // The evacuated player lands on the saved spawn, centred on its block so 40 becomes 40.5,
        // without waiting for a tick.
        assertEquals(new Location(t.world(), 40.5, 65, 40.5).toString(), alex.getLocation().toString());
    }

    @Test
    void listShowsEachArena() {
        t.console("rg list");
        assertTrue(t.consoleSaid("No arenas configured."));
        t.saveArena(steve, "a1");
        // An arena without a region lists 0 blocks, as Arena.getBlockCount returns for that case.
        t.plugin.getArenaManager().createArena("a2").setEnabled(false);
        t.console("rg list");
        assertTrue(t.consoleSaid("--- Arenas (2) ---"));
        assertTrue(t.consoleSaid("» a1 | ACTIVE | 300 blocks"));
        assertTrue(t.consoleSaid("» a2 | DISABLED | 0 blocks"));
    }

    @Test
    void tabCompletion() {
        t.saveArena(steve, "a1");
        // A non-admin gets no completions. The admin sees 11 subcommands, gets existing arena
        // names after force, and gets nothing after create because create takes a new name.
        assertEquals(List.of(), t.server.complete(t.join("Alex", false), "rg "));
        assertEquals(11, t.server.complete(steve, "rg ").size());
        assertEquals(List.of("force"), t.server.complete(steve, "rg fo"));
        assertEquals(List.of("a1"), t.server.complete(steve, "rg force "));
        assertEquals(List.of(), t.server.complete(steve, "rg create "));
    }
}
