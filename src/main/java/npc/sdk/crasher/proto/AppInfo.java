package npc.sdk.crasher.proto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app and device a crash happened in, as sent with it (same keys as the registration).
 */
public class AppInfo {
	public final Map<String, String> fields = new LinkedHashMap<String, String>();

	public void setUnd(String v) { fields.put("und", v); }
	public void setAv(String v) { fields.put("av", v); }
	public void setVersionCode(String v) { fields.put("vc", v); }
	public void setOn(String v) { fields.put("on", v); }
	public void setPgn(String v) { fields.put("pgn", v); }
	public void setOV(String v) { fields.put("ov", v); }
	public void setMt(String v) { fields.put("mt", v); }
	public void setPro(String v) { fields.put("pro", v); }
	public void setSv(String v) { fields.put("sv", v); }
	public void setChannel(String v) { fields.put("chid", v); }

	/** Key/value pairs, added as fields of their own. */
	public void setAppArgs(String[] kv) {
		for (int i = 0; kv != null && i + 1 < kv.length; i += 2) {
			fields.put(kv[i], kv[i + 1]);
		}
	}
}
