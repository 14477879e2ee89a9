package npc.sdk.crasher.proto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The network a crash happened on, as sent with it.
 */
public class NetInfo {
	public final Map<String, String> fields = new LinkedHashMap<String, String>();

	public void setIsp(String isp) {
		fields.put("isp", isp);
	}

	public void setNetConnected(String connected) {
		fields.put("net", connected);
	}
}
