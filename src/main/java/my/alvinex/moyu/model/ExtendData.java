/*
 * Role data the game reports (creation, login, level-up), parsed from its JSON.
 */
package my.alvinex.moyu.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtendData {
    public int type;
    public String eventId;
    public String uid;
    public String roleId;
    public String roleName;
    public int level;
    public String serverId;
    public long createUnix;

    /**
     * Returns null when the text is not a JSON object.
     */
    public static ExtendData parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            ExtendData d = new ExtendData();
            d.type = o.optInt("type");
            d.eventId = o.optString("eventId");
            d.uid = o.optString("uid");
            d.roleId = o.optString("roleId");
            d.roleName = o.optString("roleName");
            d.level = o.optInt("level");
            d.serverId = o.optString("serverId");
            d.createUnix = o.optLong("createUnix");
            return d;
        } catch (JSONException e) {
            return null;
        }
    }
}
