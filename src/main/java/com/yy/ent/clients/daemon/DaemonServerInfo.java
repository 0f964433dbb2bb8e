/*
 * Plain record of one discovered server: its port, IPs keyed by the ISP key that EntDataAdapter
 * fills in, id, group, status, name and type. Equality and the hash use serverId alone, so entries
 * for the same server with different IPs or status count as equal in sets and maps. toIpPortStr
 * pairs each IP with the single port.
 */
package com.yy.ent.clients.daemon;

import java.util.HashMap;
import java.util.Map;

public class DaemonServerInfo {
	public int port;
	public Map<Integer, String> ipList = new HashMap<Integer, String>();
	public long serverId;
	public int groupId; 
	public int status;
	public String name;
	public int type;

	@Override
	public String toString() {
		return "DaemonServerInfo{" +
				"port=" + port +
				", ipList=" + ipList +
				", serverId=" + serverId +
				", groupId=" + groupId +
				", status=" + status +
				", name='" + name + '\'' +
				", type=" + type +
				'}';
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null) {
			return false;
		}
		if(!(obj instanceof DaemonServerInfo)) {
			return false;
		}
		DaemonServerInfo info = (DaemonServerInfo) obj;
		if(this.serverId == info.serverId) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(serverId);
	}

	public String toIpPortStr() {
		if(ipList == null || ipList.isEmpty()) {
			return "";
		}
		StringBuilder stringBuilder = new StringBuilder();
		// The order follows HashMap iteration; for example, IPs x and y with port 80 give
		// "x:80,y:80".
		for (String ip : ipList.values()) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(",");
			}
			stringBuilder.append(ip).append(":").append(port);
		}
		return stringBuilder.toString();
	}
}
