// Stand-in for the Bukkit API, not the real server: a YAML file read and written through
// SnakeYAML, addressed by dotted paths.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private Map<String, Object> root = new LinkedHashMap<>();

    public static FileConfiguration load(File file) throws IOException {
        FileConfiguration cfg = new FileConfiguration();
        // A missing file gives an empty configuration in this stub, whereas Bukkit's load throws
        // FileNotFoundException.
        if (file.isFile()) {
            try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                Map<String, Object> map = new Yaml().load(in);
                if (map != null) cfg.root = map;
            }
        }
        return cfg;
    }

    /**
     * This stub does not create missing parent folders, unlike Bukkit's save, which creates them
     * first.
     */
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(root, out);
        }
    }

    @SuppressWarnings("unchecked")
    public Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        // Every item is turned to text here, nulls and nested lists included, while Bukkit keeps
        // only strings and primitive wrappers.
        if (get(path) instanceof List<?> list) list.forEach(item -> result.add(String.valueOf(item)));
        return result;
    }

    /** Numbers are kept as int, long or double so that the file stays plain YAML; null removes. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) {
                if (value == null) return;
                child = new LinkedHashMap<String, Object>();
                node.put(keys[i], child);
            }
            node = (Map<String, Object>) child;
        }
        String last = keys[keys.length - 1];
        if (value == null) node.remove(last);
        else if (value instanceof Number n && !(n instanceof Integer || n instanceof Long || n instanceof Double))
            node.put(last, n.doubleValue() == n.longValue() ? (Object) n.longValue() : n.doubleValue());
        else node.put(last, value);
    }
}
