/*
 * Decodes a meta's byte payload as S2SEntData and copies its TCP port and its IPs, converted per
 * ISP key with IpUtils.longToIp, into a new DaemonServerInfo. It returns null when the payload is
 * null or empty.
 */
package com.yy.ent.clients.daemon;

import com.yy.ent.clients.s2s.S2SMeta;
import com.yy.ent.clients.s2s.codec.S2SEntData;
import com.yy.ent.clients.s2s.util.IpUtils;

import java.util.Map;

public class EntDataAdapter implements DataAdapter {
	@Override
	public DaemonServerInfo buildServerInfo(S2SMeta s2sMeta) throws Exception {
        byte[] data = s2sMeta.getData();
		if(data == null || data.length == 0) {
			return null;
		}
        DaemonServerInfo ret = new DaemonServerInfo();
        S2SEntData ent = S2SEntData.readFromByteArray(data);
        Map<Integer, Long> ips = ent.getIpList();
        if(ips != null) {
            for(Integer isp : ips.keySet())
            {
                ret.ipList.put(isp,IpUtils.longToIp(ips.get(isp)));
            }
        }
        ret.port = ent.getTcp_port();
        return ret;
	}
}
