// Stand-in for the MinePanel addon API, not the real panel: holds the routes that addons
// register and, as the panel would on a web request, runs one on a JSON body.
package renvatia.minePanel.addon;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class MinePanelAPI {
    private final boolean networkMode;
    private final String serverName;
    private final Map<String, AddonHandler> handlers = new HashMap<>();

    public MinePanelAPI(boolean networkMode, String serverName) {
        this.networkMode = networkMode;
        this.serverName = serverName;
    }

    public boolean isNetworkMode() { return networkMode; }
    public String getServerName() { return serverName; }

    /** The tag groups routes for the panel's permissions, which this stand-in does not check. */
    public void registerAddonHandler(String addon, String route, AddonHandler handler, String tag) {
        handlers.put(addon + "/" + route, handler);
    }

    /** Runs a route as the panel does; a failing handler answers 500. */
    public AddonResponse call(String addon, String route, String body) {
        AddonHandler handler = handlers.get(addon + "/" + route);
        if (handler == null) return AddonResponse.error(404, "Unknown route: " + addon + "/" + route);
        try {
            JsonObject json = body == null || body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            return handler.handle(new AddonRequest(json));
        } catch (RuntimeException e) {
            return AddonResponse.error(500, String.valueOf(e.getMessage()));
        }
    }
}
