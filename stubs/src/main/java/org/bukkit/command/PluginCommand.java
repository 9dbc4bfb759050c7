// Stand-in for the Paper server: a command declared in plugin.yml, handed to its executor.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, Plugin owner, String usage) {
        super(name);
        this.owner = owner;
        this.usage = usage;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }

    /** A false answer from the executor sends the usage from plugin.yml, as a server does. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor == null) return false;
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && usage != null) {
            sender.sendMessage(Component.text(usage.replace("<command>", label)));
        }
        return handled;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (tabCompleter == null) return List.of();
        return tabCompleter.onTabComplete(sender, this, alias, args);
    }
}
