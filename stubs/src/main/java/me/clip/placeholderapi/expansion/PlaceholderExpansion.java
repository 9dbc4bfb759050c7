// Stand-in for PlaceholderAPI: the base of an expansion that answers %identifier_params%.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player instanceof Player online ? online : null, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
