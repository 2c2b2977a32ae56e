// Stand-in for the MinePanel addon API, not the real panel: a route's status and JSON answer.
package renvatia.minePanel.addon;

import com.google.gson.JsonObject;

public class AddonResponse {
    private final int status;
    private final JsonObject json;

    private AddonResponse(int status, JsonObject json) {
        this.status = status;
        this.json = json;
    }

    public static AddonResponse success(JsonObject data) {
        JsonObject json = new JsonObject();
        json.addProperty("success", true);
        json.add("data", data);
        return new AddonResponse(200, json);
    }

    public static AddonResponse error(String message) { return error(400, message); }

    public static AddonResponse error(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.addProperty("error", message);
        return new AddonResponse(status, json);
    }

    public int getStatus() { return status; }
    public JsonObject getJson() { return json; }

    @Override
    public String toString() { return status + " " + json; }
}
