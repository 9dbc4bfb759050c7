/*
 * Holds flags that tell a file watcher which arena files to skip and whether all watching is
 * paused. The concurrent set and the volatile flag let one thread set them while another reads.
 * Names are lower-cased with Locale.ROOT, so flags match regardless of case, and null names are
 * ignored.
 */
package dev.obralix.managers;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps transient ignore flags for arena files and a paused state for file watching.
 */
public class FileWatcherManager {

    private final Set<String> ignoredArenas = ConcurrentHashMap.newKeySet();
    private volatile boolean paused = false;

    public void ignoreArenaFile(String arenaName) {
        if (arenaName == null) return;
        ignoredArenas.add(arenaName.toLowerCase(Locale.ROOT));
    }

    public void unignoreArenaFile(String arenaName) {
        if (arenaName == null) return;
        ignoredArenas.remove(arenaName.toLowerCase(Locale.ROOT));
    }

    public boolean isArenaFileIgnored(String arenaName) {
        if (arenaName == null) return false;
        return ignoredArenas.contains(arenaName.toLowerCase(Locale.ROOT));
    }

    public void runIgnoringArenaFile(String arenaName, Runnable action) {
        // The set keeps no count: if two calls overlap on the same name, the first to finish
        // clears the flag.
        ignoreArenaFile(arenaName);
        try {
            action.run();
        } finally {
            // Runs even when the action throws, so the flag is always cleared.
            unignoreArenaFile(arenaName);
        }
    }

    public void pauseWatching() {
        paused = true;
    }

    public void resumeWatching() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }
}
