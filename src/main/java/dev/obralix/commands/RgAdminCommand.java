/*
 * Dispatches the admin command's first argument to one handler per subcommand, and each handler
 * checks sender type, then permission, then arguments, before it touches any manager. Arena setup
 * spans three calls in order: create registers the name, wand gives the selection tool, and save
 * applies the player's stored selection to the arena and captures a snapshot. The save only
 * persists the arena and clears the selection inside the capture callback. Force passes the arena
 * to the regeneration manager, while info, list and debug only read state. Tab completion mirrors
 * the subcommand list and suggests arena names for the subcommands that take one.
 */
package dev.obralix.commands;

import dev.obralix.ObraLix;
import dev.obralix.models.Arena;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles the /rg admin subcommands. Every subcommand needs obralix.admin, and most also check
 * a narrower node such as setup, reload or force.
 */
public class RgAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared plugin handle through which every manager is reached on each call.
     */
    private final ObraLix plugin;

    public RgAdminCommand(ObraLix plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before argument parsing, so senders without the admin node never see the help
        // text either.
        if (!sender.hasPermission("obralix.admin")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lower-cased so subcommands match regardless of case; unknown words show help.
        return switch (args[0].toLowerCase()) {
            case "create" -> handleCreate(sender, args);
            case "wand" -> handleWand(sender);
            case "save" -> handleSave(sender, args);
            case "gui" -> handleGui(sender);
            case "reload" -> handleReload(sender);
            case "info" -> handleInfo(sender, args);
            case "debug" -> handleDebug(sender);
            case "force" -> handleForce(sender, args);
            case "delete" -> handleDelete(sender, args);
            case "setspawn" -> handleSetSpawn(sender, args);
            case "list" -> handleList(sender);
            default -> {
                sendHelp(sender);
                yield true;
            }
        };
    }

    private boolean handleCreate(CommandSender sender, String[] args) {
        // Creating requires a player sender even though this handler never uses the player object.
        if (!(sender instanceof Player)) {
            plugin.getMessageManager().send(sender, "player-only");
            return true;
        }

        if (!sender.hasPermission("obralix.setup")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().parse("<red>Usage: /rg create <name>"));
            return true;
        }

        String name = args[1];

        // Name validity is checked before existence, so a malformed name gets the invalid-name
        // message rather than an exists or created one.
        if (!plugin.getArenaManager().isValidName(name)) {
            plugin.getMessageManager().send(sender, "arena-name-invalid");
            return true;
        }

        if (plugin.getArenaManager().arenaExists(name)) {
            plugin.getMessageManager().send(sender, "arena-exists", Map.of("arena", name));
            return true;
        }

        // Only registers the name; the arena has no region until a later save applies a selection.
        plugin.getArenaManager().createArena(name);
        plugin.getMessageManager().send(sender, "arena-created", Map.of("arena", name));
        return true;
    }

    private boolean handleWand(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, "player-only");
            return true;
        }

        if (!sender.hasPermission("obralix.setup")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return true;
        }

        plugin.getWandManager().giveWand(player);
        plugin.getMessageManager().send(sender, "wand-given");
        return true;
    }

    private boolean handleSave(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, "player-only");
            return true;
        }

        if (!sender.hasPermission("obralix.setup")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().parse("<red>Usage: /rg save <name>"));
            return true;
        }

        String name = args[1];
        // A null result means no arena by that name, which is reported before any selection is
        // consulted.
        Arena arena = plugin.getArenaManager().getArena(name);

        if (arena == null) {
            plugin.getMessageManager().send(sender, "unknown-arena", Map.of("arena", name));
            return true;
        }

        // Selections are keyed by the player's UUID, so the wand must be used by this same player
        // before saving.
        if (!plugin.getArenaManager().hasSelection(player.getUniqueId())) {
            plugin.getMessageManager().send(sender, "arena-no-region");
            return true;
        }

        // The failure message treats a false result as a selection whose two points lie in
        // different worlds.
        boolean applied = plugin.getArenaManager().applySelection(player.getUniqueId(), arena);
        if (!applied) {
            sender.sendMessage(plugin.getMessageManager().parse(
                    "<red>Selection spans multiple worlds. Please select within one world."));
            return true;
        }

        // The saving notice goes out immediately because completion is reported from the snapshot
        // callback.
        plugin.getMessageManager().send(sender, "arena-saving", Map.of("arena", name));

        // Persisting the arena, clearing the selection and reporting the block count all happen
        // inside the callback. The count shown is whatever the arena holds once capture has filled
        // it. The message goes to the captured player variable, the same object as the sender.
        plugin.getArenaManager().captureSnapshot(arena, () -> {
            plugin.getArenaManager().saveArena(arena);
            plugin.getArenaManager().clearSelection(player.getUniqueId());
            plugin.getMessageManager().send(player, "arena-saved", Map.of(
                    "arena", name,
                    "blocks", String.valueOf(arena.getBlockCount())
            ));
        });

        return true;
    }

    /**
     * Only the admin node checked in onCommand guards the GUI.
     */
    private boolean handleGui(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, "player-only");
            return true;
        }

        plugin.getGuiManager().openAdminGui(player);
        return true;
    }

    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission("obralix.reload")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return true;
        }

        // Config loads first and the auto-regeneration manager reloads second; success is reported
        // without checking the outcome of either call.
        plugin.getConfigManager().load();
        plugin.getAutoRegenerationManager().reload();
        plugin.getMessageManager().send(sender, "reload-success");
        return true;
    }

    private boolean handleInfo(CommandSender sender, String[] args) {
        // No player or narrower permission check, so the console can inspect arenas too.
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().parse("<red>Usage: /rg info <arena>"));
            return true;
        }

        String name = args[1];
        Arena arena = plugin.getArenaManager().getArena(name);

        if (arena == null) {
            plugin.getMessageManager().send(sender, "unknown-arena", Map.of("arena", name));
            return true;
        }

        sender.sendMessage(plugin.getMessageManager().parse("<gold>--- Arena Info: <yellow>" + arena.getName()));
        sender.sendMessage(plugin.getMessageManager().parse("<gray>World: <yellow>" + arena.getWorldName()));
        // The Pos1 and Pos2 labels print the arena's minimum and maximum coordinate getters.
        sender.sendMessage(plugin.getMessageManager().parse("<gray>Pos1: <yellow>" +
                arena.getMinX() + ", " + arena.getMinY() + ", " + arena.getMinZ()));
        sender.sendMessage(plugin.getMessageManager().parse("<gray>Pos2: <yellow>" +
                arena.getMaxX() + ", " + arena.getMaxY() + ", " + arena.getMaxZ()));
        sender.sendMessage(plugin.getMessageManager().parse("<gray>Blocks: <yellow>" + arena.getBlockCount()));
        sender.sendMessage(plugin.getMessageManager().parse("<gray>Regens: <yellow>" + arena.getRegenCount()));
        // The stored time is printed as a raw number; zero or any negative value prints Never.
        sender.sendMessage(plugin.getMessageManager().parse("<gray>Last regen: <yellow>" +
                (arena.getLastRegenTime() > 0 ? arena.getLastRegenTime() : "Never")));
        return true;
    }

    private boolean handleDebug(CommandSender sender) {
        // With no tasks, a single notice replaces both the header and the TPS line.
        if (plugin.getRegenerationManager().getAllTasks().isEmpty()) {
            sender.sendMessage(plugin.getMessageManager().parse("<yellow>No active regeneration tasks."));
            return true;
        }

        sender.sendMessage(plugin.getMessageManager().parse("<gold>--- ObraLix Debug ---"));
        plugin.getRegenerationManager().getAllTasks().forEach(task -> {
            sender.sendMessage(plugin.getMessageManager().parse(
                    "<gray>Arena: <yellow>" + task.getArenaName() +
                            " <gray>| State: <yellow>" + task.getState().name() +
                            " <gray>| Progress: <yellow>" + task.getProgressPercent() + "%"
            ));
            sender.sendMessage(plugin.getMessageManager().parse(
                    "<gray>Blocks: <yellow>" + task.getBlocksProcessed() + "/" + task.getTotalBlocks() +
                            " <gray>| Remaining: <yellow>" + task.getRemainingBlocks() +
                            " <gray>| Failed: <yellow>" + task.getFailedBlocks()
            ));
            sender.sendMessage(plugin.getMessageManager().parse(
                    "<gray>Chunks: <yellow>" + task.getRemainingChunks() +
                            " <gray>| Initiator: <yellow>" + task.getInitiator()
            ));
        });

        // Formats to one decimal, e.g. 19.97 becomes 20.0; String.format uses the default locale,
        // so the separator may be a comma.
        sender.sendMessage(plugin.getMessageManager().parse(
                "<gray>TPS: <yellow>" + String.format("%.1f", plugin.getPerformanceManager().getCurrentTps())
        ));
        return true;
    }

    private boolean handleForce(CommandSender sender, String[] args) {
        if (!sender.hasPermission("obralix.force")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().parse("<red>Usage: /rg force <arena>"));
            return true;
        }

        String name = args[1];
        Arena arena = plugin.getArenaManager().getArena(name);

        if (arena == null) {
            plugin.getMessageManager().send(sender, "unknown-arena", Map.of("arena", name));
            return true;
        }

        // The arena's own flag blocks a second start here; the regeneration manager can still
        // refuse for other reasons.
        if (arena.isRegenerating()) {
            plugin.getMessageManager().send(sender, "regen-already", Map.of("arena", name));
            return true;
        }

        // Any non-player sender, including a command block, is recorded as Console.
        String initiator = sender instanceof Player p ? p.getName() : "Console";
        boolean started = plugin.getRegenerationManager().startRegeneration(name, true, initiator);

        // Success sends nothing from here; only a refused start is reported.
        if (!started) {
            sender.sendMessage(plugin.getMessageManager().parse(
                    "<red>Failed to start regeneration. Check the arena has a saved region."));
        }

        return true;
    }

    private boolean handleDelete(CommandSender sender, String[] args) {
        // Deletion needs the setup node but not a player, so it also works from the console.
        if (!sender.hasPermission("obralix.setup")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().parse("<red>Usage: /rg delete <arena>"));
            return true;
        }

        String name = args[1];

        if (!plugin.getArenaManager().arenaExists(name)) {
            plugin.getMessageManager().send(sender, "unknown-arena", Map.of("arena", name));
            return true;
        }

        plugin.getArenaManager().removeArena(name);
        plugin.getMessageManager().send(sender, "arena-deleted", Map.of("arena", name));
        return true;
    }

    private boolean handleSetSpawn(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, "player-only");
            return true;
        }

        if (!sender.hasPermission("obralix.setup")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().parse("<red>Usage: /rg setspawn <arena>"));
            return true;
        }

        String name = args[1];
        Arena arena = plugin.getArenaManager().getArena(name);

        if (arena == null) {
            plugin.getMessageManager().send(sender, "unknown-arena", Map.of("arena", name));
            return true;
        }

        // Stores a separate Location object, so the saved spawn is detached from the one returned
        // for the player.
        arena.setSpawnLocation(player.getLocation().clone());
        plugin.getArenaManager().saveArena(arena);
        sender.sendMessage(plugin.getMessageManager().parse(
                "<green>Spawn for arena <yellow>" + name + " <green>set to your current location."));
        return true;
    }

    private boolean handleList(CommandSender sender) {
        Collection<Arena> arenas = plugin.getArenaManager().getAllArenas();

        if (arenas.isEmpty()) {
            sender.sendMessage(plugin.getMessageManager().parse("<yellow>No arenas configured."));
            return true;
        }

        sender.sendMessage(plugin.getMessageManager().parse("<gold>--- Arenas (" + arenas.size() + ") ---"));
        for (Arena arena : arenas) {
            // Regenerating takes precedence over enabled; e.g. a disabled arena that is
            // regenerating lists as REGEN.
            String status = arena.isRegenerating() ? "<red>REGEN" :
                    arena.isEnabled() ? "<green>ACTIVE" : "<gray>DISABLED";
            sender.sendMessage(plugin.getMessageManager().parse(
                    " <dark_gray>» <white>" + arena.getName() +
                            " <gray>| " + status +
                            " <gray>| <yellow>" + arena.getBlockCount() + " blocks"
            ));
        }
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().parse("<gold>━━━ ObraLix Admin Commands ━━━"));
        sender.sendMessage(plugin.getMessageManager().parse("<yellow>/rg create <name> <gray>- Create arena"));
        sender.sendMessage(plugin.getMessageManager().parse("<yellow>/rg wand <gray>- Get selection wand"));
        sender.sendMessage(plugin.getMessageManager().parse("<yellow>/rg save <name> <gray>- Save arena region"));
        sender.sendMessage(plugin.getMessageManager().parse("<yellow>/rg force <name> <gray>- Force regenerate"));
        sender.sendMessage(plugin.getMessageManager().parse("<yellow>/rg debug <gray>- Show regeneration debug info"));
        sender.sendMessage(plugin.getMessageManager().parse("<yellow>/rg setspawn <name> <gray>- Set arena spawn"));
        sender.sendMessage(plugin.getMessageManager().parse("<yellow>/rg delete <name> <gray>- Delete arena"));
        sender.sendMessage(plugin.getMessageManager().parse("<yellow>/rg info <name> <gray>- Show arena details"));
        sender.sendMessage(plugin.getMessageManager().parse("<yellow>/rg list <gray>- List arenas"));
        sender.sendMessage(plugin.getMessageManager().parse("<yellow>/rg gui <gray>- Open admin GUI"));
        sender.sendMessage(plugin.getMessageManager().parse("<yellow>/rg reload <gray>- Reload config"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Hides all completions from non-admins; the narrower setup, reload and force nodes are
        // not considered.
        if (!sender.hasPermission("obralix.admin")) return List.of();

        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            completions.addAll(List.of("create", "wand", "save", "force", "debug",
                    "setspawn", "delete", "info", "list", "gui", "reload"));
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // Create is excluded because it takes a new name, not an existing arena.
            if (List.of("save", "force", "delete", "setspawn", "info").contains(sub)) {
                completions.addAll(plugin.getArenaManager().getArenaNames());
            }
        }

        // Same case-insensitive prefix filter on the last argument; e.g. "s" keeps save and
        // setspawn.
        String input = args[args.length - 1].toLowerCase();
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(input))
                .toList();
    }
}
