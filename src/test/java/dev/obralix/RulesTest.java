/*
 * Pins down the rules the regeneration jobs depend on, without going through commands. It covers
 * how the block queue groups blocks into chunks, spends its per-batch budgets and retries failed
 * placements, and how the adaptive speed follows TPS. It also covers how schematic entries with
 * bad block data load, how message placeholders and prefixes work, where safe ground is found, and
 * how GUI sizes and clicks are routed. The queue tests use a bare World; the rest start a full
 * test server and close it with try-with-resources.
 */
package dev.obralix;

import static dev.obralix.TestServer.said;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import dev.obralix.models.BlockSnapshot;
import dev.obralix.models.ChunkBasedBlockQueue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on. */
class RulesTest {
    @TempDir
    Path dir;

    /**
     * Created once and shared, since the queue tests only need some block to place.
     */
    private static final BlockData STONE = Bukkit.createBlockData(Material.STONE);

    @Test
    void queueKeysChunksByFlooredCoordinates() {
        ChunkBasedBlockQueue queue = new ChunkBasedBlockQueue(new World("w"), 3, 100);
        // Chunk keys use floor division by 16. (0,0) and (15,15) share chunk 0,0, while (-1,0),
        // (0,-1) and (-1,20) fall in chunks -1,0, 0,-1 and -1,1, which makes four chunks in all.
        queue.queueBlock(0, 70, 0, STONE);
        queue.queueBlock(15, 70, 15, STONE);
        queue.queueBlock(-1, 70, 0, STONE);
        queue.queueBlock(0, 70, -1, STONE);
        queue.queueBlock(-1, 70, 20, STONE);
        assertEquals(4, queue.getRemainingChunks());
    }

    @Test
    void queueSpendsBlockAndChunkBudgetsPerBatch() {
        World world = new World("w");
        // The expected counts treat the second argument as a per-batch chunk limit and the third
        // as a per-batch block limit. Here x 0..4 fill one chunk, and x -1 and -2 fill another.
        ChunkBasedBlockQueue queue = new ChunkBasedBlockQueue(world, 1, 3);
        for (int x = 0; x < 5; x++) queue.queueBlock(x, 70, 0, STONE);
        queue.queueBlock(-1, 70, 0, STONE);
        queue.queueBlock(-2, 70, 0, STONE);

        // Batch 1 stops after 3 blocks inside the first chunk. Batch 2 places that chunk's last 2
        // blocks and stops at the one-chunk limit. Batch 3 places the other chunk's 2 blocks.
        assertEquals(3, queue.processNextBatch(true));
        assertEquals(2, queue.getRemainingChunks());
        assertEquals(2, queue.processNextBatch(true));
        assertEquals(1, queue.getRemainingChunks());
        assertFalse(queue.isComplete());
        assertEquals(2, queue.processNextBatch(true));
        assertTrue(queue.isComplete());
        assertEquals(1.0, queue.getProgress());
        assertEquals(Material.STONE, world.getBlockAt(-2, 70, 0).getType());
    }

    @Test
    void queueRetriesABlockTwiceThenCountsItFailed() {
        // This world ignores every placement, so the block never takes.
        World world = new World("w") {
            @Override
            public void setBlockData(int x, int y, int z, BlockData data) {
            }
        };
        ChunkBasedBlockQueue queue = new ChunkBasedBlockQueue(world, 3, 100);
        queue.queueBlock(0, 70, 0, STONE);
        // Two batches leave the block pending. The third ends the retries and counts the block as
        // failed, and a failed block adds nothing to progress.
        queue.processNextBatch(true);
        queue.processNextBatch(true);
        assertFalse(queue.isComplete());
        assertEquals(1, queue.getPendingBlocks());
        queue.processNextBatch(true);
        assertTrue(queue.isComplete());
        assertEquals(1, queue.getFailedBlocks());
        assertEquals(0.0, queue.getProgress());
    }

    @Test
    void adaptiveSpeedFollowsTps() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            // Each row holds TPS, expected blocks per tick and expected packets per tick. The 100
            // ticks after each TPS change give the monitor time to react.
            int[][] expected = {{20, 500, 3}, {19, 300, 2}, {10, 100, 1}};
            for (int[] row : expected) {
                t.server.setTps(row[0]);
                t.tick(100);
                assertEquals(row[1], t.plugin.getPerformanceManager().getAdaptiveBlocksPerTick());
                assertEquals(row[2], t.plugin.getPerformanceManager().getAdaptivePacketsPerTick());
            }
        }
    }

    @Test
    void schematicLoadFallsBackForUnknownBlockData() throws Exception {
        File data = dir.resolve("plugins/ObraLix").toFile();
        new File(data, "arenas").mkdirs();
        new File(data, "schematics").mkdirs();
        // The arena spans x 0..2 at y 70, which is three blocks, one for each entry written below.
        Files.writeString(new File(data, "arenas/a1.yml").toPath(),
                "name: a1\nworld: world\nminX: 0\nminY: 70\nminZ: 0\nmaxX: 2\nmaxY: 70\nmaxZ: 0\n");
        // The three entries are valid block data, block data cut off mid-property, and an unknown
        // material.
        String[][] entries = {
                {"OAK_STAIRS", "minecraft:oak_stairs[facing=north]"},
                {"OAK_STAIRS", "minecraft:oak_stairs[facing"},
                {"MYSTERY", "minecraft:mystery"}};
        // The file is gzip-compressed and written with DataOutputStream. It holds an int, the
        // world name, three ints equal to the arena's minimum corner and the entry count, then
        // three ints and two strings per entry: the material name, then the block data text.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(
                Files.newOutputStream(new File(data, "schematics/a1.schem").toPath())))) {
            out.writeInt(1);
            out.writeUTF("world");
            out.writeInt(0);
            out.writeInt(70);
            out.writeInt(0);
            out.writeInt(entries.length);
            for (int i = 0; i < entries.length; i++) {
                out.writeInt(i);
                out.writeInt(0);
                out.writeInt(0);
                out.writeUTF(entries[i][0]);
                out.writeUTF(entries[i][1]);
            }
        }
        try (TestServer t = new TestServer(dir)) {
            List<String> loaded = t.plugin.getArenaManager().getSnapshot("a1").getBlocks().stream()
                    .map(BlockSnapshot::blockData).map(BlockData::getAsString).toList();
            // Valid data is kept, the cut-off data falls back to the material's default state, and
            // the unknown material falls back to stone.
            assertEquals(List.of("minecraft:oak_stairs[facing=north]", "minecraft:oak_stairs", "minecraft:stone"), loaded);
        }
    }

    @Test
    void messagesReplaceEachPlaceholderFormAndPrefixAllButConsoleKeys() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            var messages = t.plugin.getMessageManager();
            // {a}, %a% and <a> are all replaced. Player-facing keys get the coloured prefix, while
            // console keys carry a plain one of their own. An unknown key yields a visible text
            // naming the key.
            assertEquals("x x x", Server.plain(messages.parse("{a} %a% <a>", Map.of("a", "x"))));
            assertTrue(t.plugin.getConfigManager().getMessage("vote-cast").startsWith("<dark_gray>[<gold>ObraLix"));
            assertTrue(t.plugin.getConfigManager().getMessage("console-error").startsWith("<red>[ObraLix] Error"));
            assertEquals("Missing message: nope", Server.plain(messages.fromRawKey("nope")));
        }
    }

    @Test
    void safeGroundIsTheFirstSpotWithTwoClearBlocksOnSolidGround() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            var teleport = t.plugin.getTeleportManager();
            // Stone at y 65 and 66 makes y 67 the first spot with solid ground and two clear
            // blocks above it; the result is centred at 50.5.
            t.fill(50, 65, 50, 50, 66, 50, "minecraft:stone");
            Location found = teleport.findSafeGround(new Location(t.world(), 50, 65, 50));
            assertEquals(new Location(t.world(), 50.5, 67, 50.5).toString(), found.toString());
            // A spawn saved from a player's position is centred on its own block.
            Location fromPlayer = teleport.findSafeGround(new Location(t.world(), 50.7, 65, 50.7));
            assertEquals(found.toString(), fromPlayer.toString());

            // For a column that is solid from 65 to 80, no spot is found, and the returned y is
            // 66.
            t.fill(60, 65, 60, 60, 80, 60, "minecraft:stone");
            Location fallback = teleport.findSafeGround(new Location(t.world(), 60, 65, 60));
            assertEquals(66.0, fallback.getY());
        }
    }

    @Test
    void guiSizesAndClickRouting() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            Player steve = t.join("Steve", true);
            t.run(steve, "reg menu");
            assertEquals(9, steve.getOpenInventory().getSize());
            // With no arenas, slot 4 shows a red pane. Clicks on it and on slot 8 are handled
            // without any message.
            assertEquals(Material.RED_STAINED_GLASS_PANE, steve.getOpenInventory().getItem(4).getType());
            assertTrue(t.clickSlot(steve, 4, false, false));
            assertTrue(t.clickSlot(steve, 8, false, false));
            assertTrue(steve.getMessages().isEmpty());

            for (int i = 0; i < 9; i++) t.plugin.getArenaManager().createArena("a" + i);
            t.plugin.getArenaManager().getArena("a0").setEnabled(false);
            t.run(steve, "reg menu");
            // Nine arenas plus the extra item need a second row, and the book moves to the last
            // slot, 17.
            assertEquals(18, steve.getOpenInventory().getSize());
            assertEquals(Material.BOOK, steve.getOpenInventory().getItem(17).getType());
            int disabled = List.copyOf(t.plugin.getArenaManager().getAllArenas()).indexOf(t.plugin.getArenaManager().getArena("a0"));
            t.clickSlot(steve, disabled, false, false);
            assertTrue(said(steve, "Arena a0 is regenerating, try again later."));

            // The admin GUI has 27 slots for nine arenas and grows to 36 at ten. Clicks on slots
            // 26 and 0 are handled but start nothing.
            t.run(steve, "rg gui");
            assertEquals(27, steve.getOpenInventory().getSize());
            assertTrue(t.clickSlot(steve, 26, false, false));
            assertTrue(t.clickSlot(steve, 0, false, false));
            assertFalse(said(steve, "Configuration reloaded."));
            assertTrue(t.plugin.getRegenerationManager().getAllTasks().isEmpty());

            t.plugin.getArenaManager().createArena("a9");
            t.run(steve, "rg gui");
            assertEquals(36, steve.getOpenInventory().getSize());
        }
    }
}
