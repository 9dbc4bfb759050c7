// Stand-in for PlaceholderAPI: its presence as a plug-in named PlaceholderAPI.
package me.clip.placeholderapi;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public record PlaceholderAPIPlugin(Server getServer) implements Plugin {
    @Override
    public String getName() {
        return "PlaceholderAPI";
    }
}
