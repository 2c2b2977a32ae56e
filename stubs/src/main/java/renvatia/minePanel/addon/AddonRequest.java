// Stand-in for the MinePanel addon API, not the real panel: the JSON body of a route call.
package renvatia.minePanel.addon;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class AddonRequest {
    private final JsonObject raw;

    public AddonRequest(JsonObject raw) { this.raw = raw; }

    public JsonObject getRaw() { return raw; }

    /** The value as text, or null when the key is absent or JSON null. */
    public String getString(String key) {
        JsonElement value = raw.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public String getString(String key, String def) {
        String value = getString(key);
        return value == null ? def : value;
    }

    public int getInt(String key, int def) {
        String value = getString(key);
        return value == null ? def : Integer.parseInt(value.trim());
    }
}
