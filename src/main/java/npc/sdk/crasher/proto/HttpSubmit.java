package npc.sdk.crasher.proto;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One entry of an upload: what it is ("submit", "exception", "register") and its data.
 */
public class HttpSubmit {
	private String action;
	private String postData;

	public void setAction(String action) {
		this.action = action;
	}

	public void setPostData(String postData) {
		this.postData = postData;
	}

	public JSONObject toJSONObject() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("action", action);
		map.put("data", postData);
		return new JSONObject(map);
	}
}
