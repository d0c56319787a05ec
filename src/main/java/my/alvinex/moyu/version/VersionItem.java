/*
 * One part's version record in WBVersion.txt, stored as the JSON text {"version": "..."};
 * hasChanged tells whether the version differs from the one it was read or made with.
 */
package my.alvinex.moyu.version;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionItem {
	public String version;
	private String savedVersion;

	public VersionItem() {
	}

	public VersionItem(String json) throws JSONException {
		version = savedVersion = new JSONObject(json).optString("version", null);
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean hasChanged() {
		return version == null ? savedVersion != null : !version.equals(savedVersion);
	}

	public String toJson() throws JSONException {
		return new JSONObject().put("version", version).toString();
	}
}
