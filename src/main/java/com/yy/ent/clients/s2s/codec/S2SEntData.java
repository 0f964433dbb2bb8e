/*
 * Holds an S2S record made of an ISP-to-IP map, TCP and UDP ports and free-form extra fields,
 * filled through chained write and put calls. The record converts to and from BSON bytes through
 * S2SEncoder and S2SDecoder. toByteArray writes the IP list, the nonzero ports and the extra
 * fields. readFromByteArray reverses this and keeps the three reserved keys apart from the rest.
 * equals and hashCode cover all four fields.
 */
package com.yy.ent.clients.s2s.codec;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * s2s 数据类，负责与bson字节数组互相转换
 * 
 */
public class S2SEntData implements Serializable{
	
	private static final Logger LOG=LoggerFactory.getLogger(S2SEntData.class);
	
	private static final long serialVersionUID = -4420584016916007227L;

	//ip地址
	private Map<Integer,Long> ipList=new HashMap<Integer, Long>();
	//tcp 端口号
	private int tcpPort;
	//udp 端口
	private int udpPort;
	//其他 obj
	private Map<String,Object> paramMap=new HashMap<String, Object>();
	
	public S2SEntData writeTcpPort(int port){
		this.tcpPort=port;
		return this;
	}
	public S2SEntData writeUdpPort(int port){
		this.udpPort=port;
		return this;
	}
	public S2SEntData writeIp(int isp,long ip){
		ipList.put(isp, ip);
		return this;
	}
	public S2SEntData writeIp(Map<Integer,Long> ipMap){
		ipList.putAll(ipMap);
		return this;
	}
	public S2SEntData put(String key,Object val){
		paramMap.put(key, val);
		return this;
	}
	public S2SEntData putAll(Map<String,Object> map){
		paramMap.putAll(map);
		return this;
	}
	public Map<Integer,Long> getIpList(){
		return ipList;
	}
	public int getTcp_port(){
		return this.tcpPort;
	}
	public int getUdp_port(){
		return this.udpPort;
	}
	public Map<String,Object> getParamMap(){
		return this.paramMap;
	}
	public byte[] toByteArray(){
		
		S2SEncoder en=new S2SEncoder();
		en.writeIpList(ipList);
		// A zero port is left out of the document, and the decoder reads a missing port back as 0,
		// so zero survives the round trip.
		if(tcpPort!=0)
			en.writeTcpPort(tcpPort);
		if(udpPort!=0)
			en.writeUdpPort(udpPort);
		for(String key:paramMap.keySet()){
			en.insert(key, paramMap.get(key));
		}
		
		return en.endToByteArray();
	}
	public static S2SEntData readFromByteArray(byte[] data){
		S2SEntData rt=new S2SEntData();
		// Any failure, such as bytes that are not BSON, is logged and the partly filled or empty
		// object is still returned, so callers get no exception.
		try {
			S2SDecoder de=new S2SDecoder().decoder(data); 
			rt.writeIp(de.getIpList());
			rt.writeTcpPort(de.getTcpPort());
			rt.writeUdpPort(de.getUdpPort());
			Map m=de.getBson().toMap();
			// Every key other than the three already read goes into paramMap with its decoded
			// value.
			for(Object key:m.keySet()){
				if(key.equals("iplist")||key.equals("tcp_port")||key.equals("udp_port"))
					continue;
				rt.put((String)key,m.get(key));
				
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return rt;
	}
	/**
	 * The hash combines the same four fields that equals compares, so equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ipList == null) ? 0 : ipList.hashCode());
		result = prime * result
				+ ((paramMap == null) ? 0 : paramMap.hashCode());
		result = prime * result + tcpPort;
		result = prime * result + udpPort;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		S2SEntData other = (S2SEntData) obj;
		if (ipList == null) {
			if (other.ipList != null)
				return false;
		} else if (!ipList.equals(other.ipList))
			return false;
		if (paramMap == null) {
			if (other.paramMap != null)
				return false;
		} else if (!paramMap.equals(other.paramMap))
			return false;
		if (tcpPort != other.tcpPort)
			return false;
		if (udpPort != other.udpPort)
			return false;
		return true;
	}

	
}
