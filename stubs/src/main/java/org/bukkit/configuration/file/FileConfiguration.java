// Stand-in for the Paper server: a configuration of nested sections addressed by dotted paths,
// with an optional defaults layer. As on a server, a getter given its own default uses it when
// the path is missing; a getter without one falls back to the defaults layer.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {
    protected Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    public abstract void save(File file) throws IOException;

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public Object get(String path) {
        Object value = lookup(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.get(keys[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                section.put(keys[i], child);
            }
            section = (Map<String, Object>) child;
        }
        if (value == null) section.remove(keys[keys.length - 1]);
        else section.put(keys[keys.length - 1], value);
    }

    public String getString(String path) { return asString(null, get(path)); }
    public String getString(String path, String def) { return asString(def, lookup(path)); }
    public int getInt(String path) { return asInt(0, get(path)); }
    public int getInt(String path, int def) { return asInt(def, lookup(path)); }
    public long getLong(String path, long def) { return asLong(def, lookup(path)); }
    public double getDouble(String path) { return asDouble(0.0, get(path)); }
    public double getDouble(String path, double def) { return asDouble(def, lookup(path)); }
    public boolean getBoolean(String path, boolean def) { return asBoolean(def, lookup(path)); }

    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    private static String asString(String def, Object value) {
        return value == null || value instanceof Map ? def : String.valueOf(value);
    }

    private static int asInt(int def, Object value) {
        return value instanceof Number n ? n.intValue() : def;
    }

    private static long asLong(long def, Object value) {
        return value instanceof Number n ? n.longValue() : def;
    }

    private static double asDouble(double def, Object value) {
        return value instanceof Number n ? n.doubleValue() : def;
    }

    private static boolean asBoolean(boolean def, Object value) {
        return value instanceof Boolean b ? b : def;
    }

    private Object lookup(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> section)) return null;
            node = section.get(key);
        }
        return node;
    }
}
