package dev.obralix.managers;

import dev.obralix.ObraLix;
import dev.obralix.models.Arena;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Handles safe teleportation of players out of an arena that is about to regenerate.
 * - Calculates the safest landing spot.
 */
public class TeleportManager {

    private final ObraLix plugin;

    public TeleportManager(ObraLix plugin) {
        this.plugin = plugin;
    }

    /**
     * Evacuates all players inside an arena to safe locations.
     *
     * @return list of evacuated players
     */
    public List<Player> evacuateArena(Arena arena) {
        List<Player> evacuated = new ArrayList<>();

        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Membership is checked against each player's current location at the moment of the
            // call.
            if (arena.contains(player.getLocation())) {
                teleportToSafety(player, arena);
                evacuated.add(player);
            }
        }

        return evacuated;
    }

    /**
     * Teleport a player to safety.
     */
    public void teleportToSafety(Player player, Arena arena) {
        Location destination = getSafeLocation(arena, player);
        
        // The message is sent before the teleport, whichever destination is used.
        plugin.getMessageManager().send(player, "regen-teleported", Map.of("arena", arena.getName()));

        if (destination != null) {
            player.teleport(destination);
        } else {
            // Absolute fallback: server world spawn
            World defaultWorld = plugin.getServer().getWorlds().getFirst();
            player.teleport(defaultWorld.getSpawnLocation());
        }
    }

    /**
     * Determine the best safe location for a player.
     */
    public Location getSafeLocation(Arena arena, Player player) {
        // Priority 1: Arena-specific spawn point
        if (arena.getSpawnLocation() != null) {
            // The clone matters because findSafeGround may modify and return the location it is
            // given.
            Location loc = arena.getSpawnLocation().clone();
            if (plugin.getConfigManager().isSafeTeleport()) {
                return findSafeGround(loc);
            }
            return loc;
        }

        // Priority 2: Global spawn (main world spawn)
        if (plugin.getConfigManager().isUseGlobalSpawn()) {
            World mainWorld = plugin.getServer().getWorlds().getFirst();
            Location spawnLoc = mainWorld.getSpawnLocation().clone();
            if (plugin.getConfigManager().isSafeTeleport()) {
                return findSafeGround(spawnLoc);
            }
            return spawnLoc;
        }

        // Fallback: player's world spawn
        if (player.getLocation().getWorld() != null) {
            // This spawn is returned as is, without the safe-ground scan.
            return player.getLocation().getWorld().getSpawnLocation();
        }

        return null;
    }

    /**
     * Find a safe ground block by scanning upward from a location.
     * Ensures the location has 2 non-solid blocks above solid ground.
     */
    public Location findSafeGround(Location loc) {
        if (loc.getWorld() == null) return loc;

        Location check = loc.clone();
        
        // Checks the start block and the nine above it, stopping at the first match.
        for (int y = 0; y < 10; y++) {
            Location feet  = check.clone();
            Location head  = feet.clone().add(0, 1, 0);
            Location ground = feet.clone().subtract(0, 1, 0);

            // Air is never solid, so this means "not solid". Liquids and plants count as clear.
            boolean feetClear   = feet.getBlock().getType().isAir() || !feet.getBlock().getType().isSolid();
            boolean headClear   = head.getBlock().getType().isAir() || !head.getBlock().getType().isSolid();
            boolean onGround    = ground.getBlock().getType().isSolid();

            if (feetClear && headClear && onGround) {
                return new Location(feet.getWorld(), feet.getBlockX() + 0.5, feet.getY(),
                        feet.getBlockZ() + 0.5, feet.getYaw(), feet.getPitch()); // Center on block
            }
            
            check.add(0, 1, 0); // Scan upward
        }

        // Modifies the passed location itself, one block above the start.
        return loc.add(0, 1, 0); // Fallback
    }

    /**
     * Returns true if the player is currently inside ANY arena that is regenerating.
     */
    public boolean isInAnyRegeneratingArena(Player player) {
        return plugin.getArenaManager().getAllArenas().stream()
            .anyMatch(arena -> arena.isRegenerating() && arena.contains(player.getLocation()));
    }
}
