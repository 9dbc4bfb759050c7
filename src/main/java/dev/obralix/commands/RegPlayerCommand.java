/*
 * Routes the first argument of the player command to voting, the menu or a status listing, and
 * offers tab completion for the same words. A vote goes through processVote, which asks the vote
 * manager to cast it and then turns the returned result into exactly one message key, filling
 * placeholders from the configured required count and the arena's current count. Status combines
 * the arena list, each arena's regeneration task and its vote count into one line per arena,
 * framed by header and footer messages. Every path returns true, so Bukkit never falls back to
 * printing the command's usage text.
 */
package dev.obralix.commands;

import dev.obralix.ObraLix;
import dev.obralix.managers.VoteManager;
import dev.obralix.models.Arena;
import dev.obralix.models.RegenerationTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class RegPlayerCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared plugin handle; each handler fetches the managers it needs from it on every call
     * rather than caching them.
     */
    private final ObraLix plugin;

    public RegPlayerCommand(ObraLix plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Guards against reading args[0] on an empty array; a bare command just shows help.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lower-casing lets "VOTE" or "Vote" match, and any unrecognised word falls through to the
        // help text.
        return switch (args[0].toLowerCase()) {
            case "vote" -> handleVote(sender, args);
            case "menu" -> handleMenu(sender);
            case "status" -> handleStatus(sender);
            default -> {
                sendHelp(sender);
                yield true;
            }
        };
    }

    private boolean handleVote(CommandSender sender, String[] args) {
        // The pattern match binds the player for later use, and console or command-block senders
        // get the player-only message instead.
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, "player-only");
            return true;
        }

        if (!player.hasPermission("obralix.vote")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return true;
        }

        if (args.length < 2) {
            // If only one enabled, non-regenerating arena exists, vote for it automatically
            List<Arena> arenas = plugin.getArenaManager().getAllArenas().stream()
                    .filter(Arena::isEnabled)
                    .filter(a -> !a.isRegenerating())
                    .toList();

            // Zero or several eligible arenas means the player must name one; e.g. with A enabled
            // and B regenerating, only A survives the filters, so the vote goes to A.
            if (arenas.size() == 1) {
                processVote(player, arenas.get(0).getName());
                return true;
            }

            plugin.getMessageManager().send(sender, "vote-no-arena");
            return true;
        }

        // The name is passed exactly as typed, and arguments past the second are ignored; the vote
        // manager's result decides whether the arena exists.
        processVote(player, args[1]);
        return true;
    }

    private void processVote(Player player, String arenaName) {
        VoteManager voteManager = plugin.getVoteManager();
        // The vote is cast before the count is read, so on success the count already includes this
        // player's vote.
        VoteManager.VoteResult result = voteManager.castVote(player, arenaName);

        // Both numbers are read for every result but only the success message uses them; e.g. with
        // 5 required and 3 votes after casting, the player sees 3 of 5.
        int required = plugin.getConfigManager().getRequiredVotes();
        int current = voteManager.getVoteCount(arenaName);

        // Any result constant not listed here sends no message at all.
        switch (result) {
            case SUCCESS -> plugin.getMessageManager().send(player, "vote-cast", Map.of(
                    "arena", arenaName,
                    "current", String.valueOf(current),
                    "required", String.valueOf(required)
            ));
            case ALREADY_VOTED -> plugin.getMessageManager().send(player, "vote-already", Map.of(
                    "arena", arenaName
            ));
            case ON_COOLDOWN -> plugin.getMessageManager().send(player, "vote-cooldown", Map.of(
                    "time", String.valueOf(voteManager.getRemainingCooldown(player))
            ));
            case ARENA_NOT_FOUND -> plugin.getMessageManager().send(player, "unknown-arena", Map.of(
                    "arena", arenaName
            ));
            case ARENA_DISABLED -> plugin.getMessageManager().send(player, "arena-not-enabled", Map.of(
                    "arena", arenaName
            ));
            case ARENA_REGENERATING -> plugin.getMessageManager().send(player, "regen-locked", Map.of(
                    "arena", arenaName
            ));
        }
    }

    private boolean handleMenu(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, "player-only");
            return true;
        }

        if (!player.hasPermission("obralix.menu")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return true;
        }

        plugin.getGuiManager().openPlayerGui(player);
        return true;
    }

    private boolean handleStatus(CommandSender sender) {
        // There is no player check, so the console can also view status.
        if (!sender.hasPermission("obralix.status")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return true;
        }

        Collection<Arena> arenas = plugin.getArenaManager().getAllArenas();

        plugin.getMessageManager().sendRaw(sender, "status-header");
        plugin.getMessageManager().sendRaw(sender, "status-title");
        plugin.getMessageManager().sendRaw(sender, "status-header");

        int required = plugin.getConfigManager().getRequiredVotes();
        // Records whether the loop ran at least once, so an empty arena collection still prints a
        // notice between header and footer.
        boolean any = false;

        for (Arena arena : arenas) {
            any = true;
            RegenerationTask task = plugin.getRegenerationManager().getTask(arena.getName());
            int votes = plugin.getVoteManager().getVoteCount(arena.getName());

            // Only a task in the regenerating or countdown state shows progress; no task, or any
            // other state, shows the arena as Ready with its vote tally.
            if (task != null && (task.getState() == RegenerationTask.State.REGENERATING
                    || task.getState() == RegenerationTask.State.COUNTDOWN)) {
                sender.sendMessage(plugin.getMessageManager().parse(
                        " <dark_gray>» <yellow>" + arena.getName() +
                                " <gray>| <red>Regenerating <gray>| <yellow>" +
                                task.getProgressPercent() + "%"
                ));
            } else {
                sender.sendMessage(plugin.getMessageManager().parse(
                        " <dark_gray>» <yellow>" + arena.getName() +
                                " <gray>| <green>Ready <gray>| <aqua>" +
                                votes + "/" + required + " votes"
                ));
            }
        }

        if (!any) {
            sender.sendMessage(plugin.getMessageManager().parse("<gray>No arenas configured."));
        }

        plugin.getMessageManager().sendRaw(sender, "status-footer");
        return true;
    }

    /**
     * Help lines are built inline as markup strings rather than read from message keys.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().parse("<gold>━━━ ObraLix Commands ━━━"));
        sender.sendMessage(plugin.getMessageManager().parse("<yellow>/reg vote <arena> <gray>- Vote to regenerate"));
        sender.sendMessage(plugin.getMessageManager().parse("<yellow>/reg menu <gray>- Open voting menu"));
        sender.sendMessage(plugin.getMessageManager().parse("<yellow>/reg status <gray>- View regeneration status"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Arena names are suggested only after "vote" and only to senders who could actually vote.
        if (args.length == 1) {
            completions.addAll(List.of("vote", "menu", "status"));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("vote")) {
            if (sender.hasPermission("obralix.vote")) {
                completions.addAll(plugin.getArenaManager().getArenaNames());
            }
        }

        // Case-insensitive prefix filter on the word being typed; e.g. "ST" keeps "status" and
        // drops "vote" and "menu".
        String input = args[args.length - 1].toLowerCase();
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(input))
                .toList();
    }
}
