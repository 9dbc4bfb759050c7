// Stand-in for the Paper server: whoever runs a command. As in Paper it is an Adventure Audience,
// so messages, titles, action bars and boss bars come from Audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String node);
}
