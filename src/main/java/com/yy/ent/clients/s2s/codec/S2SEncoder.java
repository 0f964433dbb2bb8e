package com.yy.ent.clients.s2s.codec;

import com.mongodb.BasicDBObjectBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.BasicBSONEncoder;

/**
 * Builds a BSON document field by field and serializes it with endToByteArray. writeIpList puts
 * each ISP code in the high 32 bits and the address in the low 32 bits, the reverse of
 * S2SDecoder.getIpList.
 */
public class S2SEncoder {
	private BasicDBObjectBuilder builder = new BasicDBObjectBuilder();

	
	public void writeIpList(Map<Integer, Long> ipList) {
		List<Long> ips = new ArrayList<Long>(ipList.size());
		for (Integer key : ipList.keySet()) {
			long ip = (long) key << 32;
			// Masking to the low 32 bits keeps a negative value from overwriting the ISP bits.
			ip |= ipList.get(key) & 0xFFFFFFFFL;
			ips.add(ip);
		}
		builder.add("iplist", ips);
	}

	public void writeTcpPort(int tcpPort) {
		builder.add("tcp_port", tcpPort);
	}

	public void writeUdpPort(int udpPort) {
		builder.add("udp_port", udpPort);
	}

	public void insert(String key, final Object val) {
		builder.add(key, val);
	}

	public byte[] endToByteArray() {
		return new BasicBSONEncoder().encode(builder.get());
	}

}
