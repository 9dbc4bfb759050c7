// Stand-in for the Paper server: the sounds the plug-in plays (the stand-in plays none).
package org.bukkit;

public enum Sound {
    UI_BUTTON_CLICK, ENTITY_WITHER_SPAWN, ENTITY_FIREWORK_ROCKET_BLAST
}
