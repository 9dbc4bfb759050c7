// Stand-in for the Paper server: its console. `java -jar obralix-stand-in.jar PLUGIN.jar` starts
// the server in the working folder (add --no-placeholderapi to leave PlaceholderAPI out), loads
// and enables the plug-in, then runs one typed line at a time from standard input until `stop`
// or the end of input, and disables the plug-in. Lines:
//   join NAME [op] | quit NAME | perm NAME NODE true|false | as NAME COMMAND... | console COMMAND...
//   tab NAME|console COMMAND... | tp NAME X Y Z | click NAME left|right X Y Z
//   slot NAME N [left|right|shift] | close NAME | inv NAME | hand NAME | bars NAME
//   set X Y Z BLOCKDATA | fill X1 Y1 Z1 X2 Y2 Z2 BLOCKDATA | block X Y Z
//   count X1 Y1 Z1 X2 Y2 Z2 | tick [N] | wait SECONDS | tps VALUE | papi NAME TEXT | stop
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Console {
    private final Server server;

    private Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        boolean papi = !List.of(args).contains("--no-placeholderapi");
        String jar = List.of(args).stream().filter(a -> !a.startsWith("--")).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("usage: java -jar obralix-stand-in.jar PLUGIN.jar"));
        // Server here is a class built directly from the working folder and two flags, the first
        // saying whether PlaceholderAPI is present; in Bukkit, Server is an interface that the
        // running server implements, so no plug-in can construct one.
        Server server = new Server(new File("."), papi, true);
        server.getPluginManager().loadPlugin(new File(jar));
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.strip().startsWith("#")) continue;
            if (line.strip().equals("stop")) break;
            System.out.println("> " + line.strip());
            try {
                console.run(line.stripLeading());
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        server.shutdown();
    }

    private void run(String line) throws InterruptedException {
        String[] w = line.strip().split("\\s+");
        World world = server.getWorlds().getFirst();
        switch (w[0]) {
            case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> server.quit(w[1]);
            case "perm" -> player(w[1]).setPermission(w[2], Boolean.parseBoolean(w[3]));
            case "as" -> server.dispatch(player(w[1]), line.split("\\s+", 3)[2]);
            case "console" -> server.dispatch(server.getConsoleSender(), line.split("\\s+", 2)[1]);
            case "tab" -> {
                CommandSender sender = w[1].equals("console") ? server.getConsoleSender() : player(w[1]);
                System.out.println(server.complete(sender, line.split("\\s+", 3)[2]));
            }
            case "tp" -> player(w[1]).teleport(new Location(world, d(w[2]), d(w[3]), d(w[4])));
            case "click" -> System.out.println(clicked(server.interact(player(w[1]), w[2].equals("left"),
                    i(w[3]), i(w[4]), i(w[5]))));
            case "slot" -> {
                String kind = w.length > 3 ? w[3] : "left";
                System.out.println(clicked(server.clickSlot(player(w[1]), i(w[2]), kind.equals("right"),
                        kind.equals("shift"))));
            }
            case "close" -> player(w[1]).closeInventory();
            case "inv" -> {
                // Here getOpenInventory returns an Inventory and can be null; in Bukkit it returns
                // an InventoryView that is never null, because a player with nothing open still
                // has their own crafting view.
                Inventory inventory = player(w[1]).getOpenInventory();
                if (inventory == null) {
                    System.out.println("no inventory open");
                    return;
                }
                System.out.println(Server.plain(inventory.getTitle()) + " (" + inventory.getSize() + " slots)");
                for (int slot = 0; slot < inventory.getSize(); slot++) {
                    if (inventory.getItem(slot) != null) System.out.println(slot + ": " + describe(inventory.getItem(slot)));
                }
            }
            case "hand" -> System.out.println(describe(player(w[1]).getInventory().getItemInMainHand()));
            case "bars" -> player(w[1]).getBossBars().forEach(bar -> System.out.println(
                    Server.plain(bar.name()) + " " + Math.round(bar.progress() * 100) + "%"));
            case "set" -> world.setBlockData(i(w[1]), i(w[2]), i(w[3]), Bukkit.createBlockData(w[4]));
            case "fill" -> {
                BlockData data = Bukkit.createBlockData(w[7]);
                box(w, (x, y, z) -> world.setBlockData(x, y, z, data));
            }
            case "block" -> System.out.println(world.getBlockData(i(w[1]), i(w[2]), i(w[3])).getAsString());
            case "count" -> {
                Map<String, Integer> counts = new TreeMap<>();
                box(w, (x, y, z) -> counts.merge(world.getBlockData(x, y, z).getMaterial().name(), 1, Integer::sum));
                System.out.println(counts);
            }
            case "tick" -> {
                for (int n = w.length > 1 ? i(w[1]) : 1; n > 0; n--) server.tick();
            }
            case "wait" -> {
                for (long n = Math.round(d(w[1]) * 20); n > 0; n--) {
                    Thread.sleep(50);
                    server.tick();
                }
            }
            case "tps" -> server.setTps(d(w[1]));
            case "papi" -> System.out.println(PlaceholderAPI.setPlaceholders(player(w[1]), line.split("\\s+", 3)[2]));
            default -> System.out.println("unknown line: " + w[0]);
        }
    }

    private interface BlockAction {
        void at(int x, int y, int z);
    }

    private static void box(String[] w, BlockAction action) {
        for (int x = Math.min(i(w[1]), i(w[4])); x <= Math.max(i(w[1]), i(w[4])); x++) {
            for (int y = Math.min(i(w[2]), i(w[5])); y <= Math.max(i(w[2]), i(w[5])); y++) {
                for (int z = Math.min(i(w[3]), i(w[6])); z <= Math.max(i(w[3]), i(w[6])); z++) {
                    action.at(x, y, z);
                }
            }
        }
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item.getType().name();
        String name = meta.displayName() == null ? "" : " \"" + Server.plain(meta.displayName()) + "\"";
        String lore = meta.lore() == null ? ""
                : meta.lore().stream().map(Server::plain).collect(Collectors.joining(" / ", " [", "]"));
        return item.getType().name() + name + lore + (meta.isUnbreakable() ? " unbreakable" : "");
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException("no player named " + name);
        return player;
    }

    private static String clicked(boolean cancelled) {
        return cancelled ? "click cancelled" : "click went through";
    }

    private static int i(String s) { return Integer.parseInt(s); }
    private static double d(String s) { return Double.parseDouble(s); }
}
