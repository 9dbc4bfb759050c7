/*
 * Covers what the plug-in does without a command. It checks default files on first enable, arenas
 * kept and reloaded across a restart, and work cancelled on disable. It also checks the
 * auto-regeneration and auto-save timers, pausing under low TPS, placeholders with and without
 * PlaceholderAPI, menu sessions, and boss bars for late joiners. Each test opens its own server
 * with try-with-resources, and closing it disables the plug-in, so a second server on the same
 * folder acts as a restart.
 */
package dev.obralix;

import static dev.obralix.TestServer.said;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What runs by itself: enable and disable, timers, auto-save, the TPS monitor, placeholders. */
class RunningTest {
    @TempDir
    Path dir;

    @Test
    void enableWritesDefaultsAndARestartLoadsTheArenas() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            assertTrue(new File(t.dataFolder, "config.yml").isFile());
            assertTrue(new File(t.dataFolder, "messages.yml").isFile());
            t.console("rg list");
            assertTrue(t.consoleSaid("No arenas configured."));
            t.saveArena(t.join("Steve", true), "a1");
            // The count is changed after the save and never saved by a command, so finding 7 on
            // disk shows that disable writes the arenas.
            t.plugin.getArenaManager().getArena("a1").setRegenCount(7);
        }
        assertEquals(7, YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/ObraLix/arenas/a1.yml")).getInt("regenCount"));
        try (TestServer t = new TestServer(dir)) {
            t.console("rg list");
            assertTrue(t.consoleSaid("» a1 | ACTIVE | 300 blocks"));
            // The list shows the 300-block box, while the reloaded snapshot holds 110 blocks.
            assertEquals(110, t.plugin.getArenaManager().getSnapshot("a1").getBlockCount());
        }
    }

    @Test
    void disableCancelsARunningRegeneration() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            Player steve = t.join("Steve", true);
            t.saveArena(steve, "a1");
            t.plugin.getRegenerationManager().startRegeneration("a1", false, "VOTE");
            // Closing disables the plug-in while the job is still in its countdown.
            t.close();
            assertFalse(t.plugin.getRegenerationManager().isRegenerating("a1"));
            assertTrue(steve.getBossBars().isEmpty());
        }
    }

    @Test
    void autoRegenerationTimerRestartedByReload() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            Player steve = t.join("Steve", true);
            t.saveArena(steve, "a1");
            // An interval of 1 fires after 1200 ticks, one minute at 20 ticks a second. The reload
            // is what picks up the new timer.
            t.config("auto-regeneration.intervals.a1", 1);
            t.run(steve, "rg reload");
            t.tick(1199);
            assertFalse(said(steve, "Arena a1 is about to regenerate."));
            t.tick(1);
            assertTrue(said(steve, "Arena a1 is about to regenerate."));
            // The 130 extra ticks cover the five-second countdown and the restore.
            t.tick(6 * 20 + 10);
            assertEquals(1, t.plugin.getArenaManager().getArena("a1").getRegenCount());
        }
    }

    @Test
    void autoSaveWritesArenas() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            // The auto-save interval is read at enable, so it is set on one server and takes
            // effect on the next.
            t.config("storage.auto-save", 1);
        }
        try (TestServer t = new TestServer(dir)) {
            t.saveArena(t.join("Steve", true), "a1");
            t.plugin.getArenaManager().getArena("a1").setEnabled(false);
            // 22 ticks are enough for an auto-save at interval 1 to write the disabled flag
            // without any command.
            t.tick(22);
            assertFalse(YamlConfiguration.loadConfiguration(new File(t.dataFolder, "arenas/a1.yml")).getBoolean("enabled", true));
        }
    }

    @Test
    void lowTpsPausesARegenerationUntilItRecovers() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            Player steve = t.join("Steve", true);
            t.saveArena(steve, "a1");
            t.server.setTps(10);
            // The monitor needs some ticks at TPS 10 before the speed drops to 100 blocks.
            t.tick(40);
            assertEquals(100, t.plugin.getPerformanceManager().getAdaptiveBlocksPerTick());
            t.fill(20, 64, 20, 29, 64, 29, "minecraft:cobblestone");
            t.run(steve, "rg force a1");
            t.tick(20);
            assertTrue(said(steve, "Regeneration of a1 paused: TPS is"));
            // No block is placed while the job is paused.
            assertEquals(0, t.plugin.getRegenerationManager().getTask("a1").getBlocksProcessed());

            // Back at 20 TPS, the job resumes and finishes within 100 ticks.
            t.server.setTps(20);
            t.tick(100);
            assertTrue(said(steve, "Regeneration of a1 resumed at TPS"));
            assertTrue(said(steve, "Arena a1 has been regenerated!"));
            assertEquals("minecraft:stone", t.world().getBlockData(25, 64, 25).getAsString());
        }
    }

    @Test
    void placeholdersFollowTheRegeneration() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            Player steve = t.join("Steve", true);
            String text = "%obralix_status% %obralix_arena% %obralix_progress% %other_x%";
            // Other plug-ins' placeholders are left untouched. With no job running, the values are
            // IDLE, None and 0%.
            assertEquals("IDLE None 0% %other_x%", PlaceholderAPI.setPlaceholders(steve, text));
            t.saveArena(steve, "a1");
            t.run(steve, "rg force a1");
            assertEquals("COUNTDOWN a1 0% %other_x%", PlaceholderAPI.setPlaceholders(steve, text));
            assertEquals("a1", Server.plain(t.plugin.getMessageManager().parse("%obralix_arena%", null, steve)));
        }
    }

    @Test
    void enablesWithoutPlaceholderApi() throws Exception {
        // The false argument starts the server without PlaceholderAPI. The plug-in still enables
        // and leaves the placeholder as typed.
        try (TestServer t = new TestServer(dir, false)) {
            Player steve = t.join("Steve", true);
            assertTrue(t.plugin.isEnabled());
            assertEquals("%obralix_arena%", Server.plain(t.plugin.getMessageManager().parse("%obralix_arena%", null, steve)));
        }
    }

    @Test
    void closingTheMenuEndsItsSession() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            Player steve = t.join("Steve", true);
            t.saveArena(steve, "a1");
            t.run(steve, "reg menu");
            assertTrue(t.clickSlot(steve, 8, false, false));
            // Closing the inventory ends the session, so a later click is no longer handled.
            steve.closeInventory();
            assertFalse(t.clickSlot(steve, 0, false, false));
        }
    }

    @Test
    void joiningPlayerSeesTheRunningBossBar() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            t.saveArena(t.join("Steve", true), "a1");
            t.plugin.getRegenerationManager().startRegeneration("a1", false, "VOTE");
            // Alex joins after the bar exists and is given it at once, still showing 5 seconds.
            t.tick(1);
            Player alex = t.join("Alex", false);
            assertEquals("⚡ a1 regenerating in 5s", Server.plain(alex.getBossBars().getFirst().name()));
        }
    }
}
