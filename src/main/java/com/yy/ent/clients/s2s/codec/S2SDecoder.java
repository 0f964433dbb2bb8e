/*
 * Decodes a BSON byte array into an object kept in the instance, then reads the iplist, tcp_port
 * and udp_port fields or any other key from it. decoder must be called first because every reader
 * uses the stored object, and it returns this so calls chain.
 */
package com.yy.ent.clients.s2s.codec;

import com.yy.ent.clients.s2s.exception.S2SException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S2SDecoder {

	private static final Logger logger = LoggerFactory.getLogger(S2SDecoder.class);

	private BSONObject bo;

	public S2SDecoder decoder(byte[] data) {
		try {
			bo = new BasicBSONDecoder().readObject(data);
			return this;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new S2SException("data can not be decoded, not valid bson object!");
		}
	}

	public Map<Integer, Long> getIpList() {
		List<Long> ips = (List) bo.get("iplist");
		if (CollectionUtils.isEmpty(ips)) {
			return new HashMap<Integer, Long>();
		}
		Map<Integer, Long> map = new HashMap<Integer, Long>(ips.size());
		for (Long isp : ips) {
			// Each packed long holds the ISP code in its high 32 bits and the IPv4 address in its
			// low 32, so 11822170113 yields ISP 2 and IP 3232235521.
			int ispType = (int) ((isp >> 32) & 0xFFFFFFFF);
			int ip = (int) (isp & 0xFFFFFFFF);
			// The byte round trip turns the signed low int into an unsigned value, so an address
			// above 2^31 stays positive; when an ISP repeats, its last address wins.
			map.put(ispType, ToUint4(int2byte(ip)));
		}
		return map;
	}

	public int getTcpPort() {
		Integer port = (Integer) bo.get("tcp_port");
		// A missing port reads as 0.
		if (port != null)
			return port;
		return 0;
	}

	public int getUdpPort() {
		Integer port = (Integer) bo.get("udp_port");
		if (port != null)
			return port;
		return 0;
	}

	public Object select(String key) {
		return bo.get(key);
	}

	public BSONObject getBson() {
		return this.bo;
	}

	
	private static long ToUint4(byte[] arr) {
		return ((long) ( arr[3] & 0xff ) << 24) + ((long) ( arr[2] & 0xff ) << 16)  + ((long) (arr[1] & 0xff) << 8) + ( arr[0] & 0xFF );
	}
	
	
	private static byte[] int2byte(int res) {
	    byte[] targets = new byte[4];
	    targets[0] = (byte) (res & 0xff);// 最低位 
	    targets[1] = (byte) ((res >> 8) & 0xff);// 次低位
	    targets[2] = (byte) ((res >> 16) & 0xff);// 次高位
	    targets[3] = (byte) (res >>> 24);// 最高位,无符号右移。
	    return targets;
	} 
}
