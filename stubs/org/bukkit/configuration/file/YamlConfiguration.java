// Bukkit API yerine gecen stand-in (stubs/): YAML okumasini SnakeYAML yapar.
package org.bukkit.configuration.file;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** YAML hatasinda istisna atar; ust seviye bir esleme olmalidir. */
    public void load(Reader reader) {
        // Unlike Bukkit, errors are unchecked, not InvalidConfigurationException.
        Object data = new Yaml().load(reader);
        root = data == null ? new LinkedHashMap<Object, Object>() : (Map<?, ?>) data;
    }

    /** Hata olursa bos bir yapilandirma dondurur. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (RuntimeException e) {
            System.out.println("[WARNING] YAML okunamadi: " + e.getMessage());
        }
        return config;
    }
}
