// Bukkit API yerine gecen stand-in (stubs/): noktali yollarla okunan ayarlar.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {

    protected Map<?, ?> root = new LinkedHashMap<Object, Object>();
    private FileConfiguration defaults;

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    /** "messages.success" gibi bir yolun degeri; yoksa varsayilanlardaki, o da yoksa null. */
    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<String>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                // Any non-null item is kept through toString in this stub, while Bukkit keeps only
                // strings and primitive wrappers and drops items such as nested maps.
                if (item != null) list.add(item.toString());
            }
        }
        return list;
    }
}
