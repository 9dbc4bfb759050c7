// Stand-in for the Paper server: a block type with its states, written as
// minecraft:name[key=value,...] with the states in key order.
package org.bukkit.block.data;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.bukkit.Material;

public class BlockData implements Cloneable {
    private final Material material;
    private final Map<String, String> states;

    public BlockData(Material material, Map<String, String> states) {
        this.material = material;
        this.states = new TreeMap<>(states);
    }

    public Material getMaterial() { return material; }

    public String getAsString() {
        String name = "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        if (states.isEmpty()) return name;
        return states.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(",", name + "[", "]"));
    }

    @Override
    public BlockData clone() {
        return new BlockData(material, states);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockData data && data.material == material && data.states.equals(states);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + states.hashCode();
    }
}
