/*
 * A purchase the game asks for, parsed from its JSON.
 */
package my.alvinex.moyu.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder for ten string fields of a purchase request, filled only by parse from the game's
 * JSON text. A text that is not a JSON object gives null instead of an exception, so callers must
 * check for null.
 */
public class PayInfo {
    public String amount;
    public String productId;
    public String productName;
    public String roleId;
    public String roleName;
    public String serverId;
    public String serverName;
    public String notifyUrl;
    public String orderId;
    public String extraData;

    /**
     * Returns null when the text is not a JSON object.
     */
    public static PayInfo parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            PayInfo p = new PayInfo();
            // optString returns "" for a missing key and gives a number as its text, so an amount
            // sent as 6 is stored as "6" and no field is left null.
            p.amount = o.optString("amount");
            p.productId = o.optString("productId");
            p.productName = o.optString("productName");
            p.roleId = o.optString("roleId");
            p.roleName = o.optString("roleName");
            p.serverId = o.optString("serverId");
            p.serverName = o.optString("serverName");
            p.notifyUrl = o.optString("notifyUrl");
            p.orderId = o.optString("orderId");
            p.extraData = o.optString("extraData");
            return p;
        } catch (JSONException e) {
            return null;
        }
    }
}
