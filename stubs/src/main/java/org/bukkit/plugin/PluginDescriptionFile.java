// Stand-in for the Paper server: what a plug-in's plugin.yml says.
package org.bukkit.plugin;

import java.util.Map;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }

    /** A section of plugin.yml such as commands or permissions: each name with its settings. */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getSection(String key) {
        Object section = yaml.get(key);
        return section instanceof Map ? (Map<String, Map<String, Object>>) section : Map.of();
    }
}
