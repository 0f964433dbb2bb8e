/*
 * Checks that EntDataAdapter turns an ENT payload's numeric per-ISP addresses and TCP port into
 * dotted strings and a port, and that toIpPortStr pairs each address with the port.
 */
package com.yy.ent.clients.daemon;

import static org.junit.Assert.assertEquals;

import com.yy.ent.clients.s2s.S2SMeta;
import com.yy.ent.clients.s2s.codec.S2SEntData;
import com.yy.ent.clients.s2s.constant.ISPType;
import com.yy.ent.clients.s2s.constant.MetaType;
import com.yy.ent.clients.s2s.util.IpUtils;

import org.junit.Test;

public class EntDataAdapterTest {

	@Test
	public void buildsDottedIpsAndPort() throws Exception {
		// 192*2^24 + 168*2^16 + 0*2^8 + 1 = 3221225472 + 11010048 + 1 = 3232235521, with the first
		// octet highest.
		assertEquals(3232235521L, IpUtils.ipToLong("192.168.0.1"));
		byte[] payload = new S2SEntData().writeIp(ISPType.CTL, IpUtils.ipToLong("1.2.3.4"))
				.writeIp(ISPType.CNC, IpUtils.ipToLong("200.6.7.8")).writeTcpPort(8080).toByteArray();

		DaemonServerInfo info = new EntDataAdapter().buildServerInfo(new S2SMeta("svc", payload, MetaType.ENT, 0, 1, 0));
		assertEquals("1.2.3.4", info.ipList.get(ISPType.CTL));
		assertEquals("200.6.7.8", info.ipList.get(ISPType.CNC));
		assertEquals(8080, info.port);
	}

	@Test
	public void ipPortStrSeparatesEachIp() {
		DaemonServerInfo info = new DaemonServerInfo();
		info.port = 80;
		info.ipList.put(ISPType.CTL, "1.2.3.4");
		info.ipList.put(ISPType.CNC, "5.6.7.8");
		// Each address gets the shared port, and the pairs are joined by commas.
		assertEquals("1.2.3.4:80,5.6.7.8:80", info.toIpPortStr());
	}
}
