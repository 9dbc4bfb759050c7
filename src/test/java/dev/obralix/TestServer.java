package dev.obralix;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Starts the stand-in server in a folder and loads ObraLix from its plugin.yml, as a server does.
 */
final class TestServer implements AutoCloseable {
    final Server server;
    final ObraLix plugin;
    final File dataFolder;

    TestServer(Path dir) throws Exception {
        this(dir, true);
    }

    TestServer(Path dir, boolean placeholderApi) throws Exception {
        server = new Server(dir.toFile(), placeholderApi, false);
        plugin = (ObraLix) server.getPluginManager().loadPlugin(new File("target/classes"));
        dataFolder = plugin.getDataFolder();
    }

    World world() {
        return server.getWorlds().getFirst();
    }

    Player join(String name, boolean op) {
        return server.join(name, op);
    }

    void run(CommandSender sender, String line) {
        server.dispatch(sender, line);
    }

    void console(String line) {
        server.dispatch(server.getConsoleSender(), line);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }

    /** Whether the player was sent a line containing the text. */
    static boolean said(Player player, String text) {
        return player.getMessages().stream().anyMatch(m -> m.contains(text));
    }

    boolean consoleSaid(String text) {
        return server.getOutput().stream().anyMatch(l -> l.startsWith("CONSOLE: ") && l.contains(text));
    }

    /** Writes a config value to config.yml on disk and reloads the config from it. */
    void config(String path, Object value) throws Exception {
        File file = new File(dataFolder, "config.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        yml.set(path, value);
        yml.save(file);
        plugin.getConfigManager().load();
    }

    boolean interact(Player player, boolean left, int x, int y, int z) {
        return server.interact(player, left, x, y, z);
    }

    boolean clickSlot(Player player, int slot, boolean right, boolean shift) {
        return server.clickSlot(player, slot, right, shift);
    }

    /**
     * Builds a stone floor with a row of stairs on it at x 20-29, y 64-66, z 20-29 and saves it as
     * an arena with the wand, as an admin does: 300 blocks in its region.
     */
    void saveArena(Player admin, String name) {
        fill(20, 64, 20, 29, 64, 29, "minecraft:stone");
        fill(20, 65, 20, 29, 65, 20, "minecraft:oak_stairs[facing=north,half=bottom]");
        run(admin, "rg create " + name);
        run(admin, "rg wand");
        interact(admin, true, 20, 64, 20);
        interact(admin, false, 29, 66, 29);
        run(admin, "rg save " + name);
        tick(3);
    }

    void fill(int x1, int y1, int z1, int x2, int y2, int z2, String data) {
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++)
                    world().setBlockData(x, y, z, Bukkit.createBlockData(data));
    }

    List<String> materials(int y) {
        return IntStream.rangeClosed(20, 29).boxed()
                .flatMap(x -> IntStream.rangeClosed(20, 29)
                        .mapToObj(z -> world().getBlockData(x, y, z).getAsString()))
                .distinct().toList();
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
