// Stand-in for the Paper server: a plug-in known to the server.
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    Server getServer();
}
