/*
 * Loads this host's ISP-to-IP map and group id once, in the static initializer, from a fixed
 * hostinfo.ini path. It then derives a single ISP code that sums up the host. The getters return
 * this static state, and a missing or unreadable file leaves an empty map and group id 0.
 */
package com.yy.ent.clients.s2s.util;

import com.yy.ent.clients.s2s.constant.ISPType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostInfoUtils {

	private static final Logger logger = LoggerFactory.getLogger(HostInfoUtils.class);
	
	private static int groupId = 0;
	
	private static Map<Integer,Long> ipList = new HashMap<Integer,Long>();
	
	private static int simpleIspType;
	static{
		BufferedReader reader = null;
		try 
		{
			reader = new BufferedReader(new FileReader("/home/dspeak/yyms/hostinfo.ini"));
			String line = null;
			while((line=reader.readLine())!=null){
				// The value after '=' is a comma-separated list of ip:ISP pairs, and only CTL and
				// CNC are kept. An entry without a colon throws, and the catch below ends reading
				// with whatever was parsed so far.
				if(line.indexOf("ip_isp_list")>-1){
					int pos = line.indexOf("=");
					line = line.substring(pos+1);
					String[] ips = line.split(",");
					for(String ip : ips){
						String[] ispAndIp = ip.split(":");
						if(ispAndIp[1].equals("CTL")) 
							ipList.put(ISPType.CTL, IpUtils.ipToLong(ispAndIp[0]));
						else if(ispAndIp[1].equals("CNC")) 
							ipList.put(ISPType.CNC, IpUtils.ipToLong(ispAndIp[0]));
					}
				}else if(line.indexOf("pri_group_id")>-1){
					int pos = line.indexOf("=");
					line = line.substring(pos+1);
					groupId = Integer.parseInt(line);
				}
				
				// Reading stops once both a nonzero group id and at least one IP have been found.
				if(groupId!=0 && !ipList.isEmpty()) break;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}finally{
			try{
				if(reader!=null){
					reader.close();
				}
			}catch(IOException e){
				logger.error(e.getMessage(), e);
			}
		}
		
		setSimpleIspType();
	}
	
	public static Map<Integer,Long> getIpList(){
		return ipList;
	}
	
	public static int getGroupId(){
		return groupId;
	}
	public static void setSimpleIspType() {
		Set<Integer> ipsSet=getIpList().keySet();
		// No IPs gives CTL, several ISPs give MULTI, and exactly one ISP gives that ISP's own
		// code.
		simpleIspType=ISPType.CTL;
		if(!ipsSet.isEmpty()){
			if(ipsSet.size()>1){
				simpleIspType=ISPType.MULTI;
				}
			else{
				Iterator<Integer> it=ipsSet.iterator();
				simpleIspType=it.next();
			}
					
		}
	}
	
	public static int getSimpleIspType(){
		return simpleIspType;
	}
	
	public static boolean ispExist(int isp){
		return ipList.containsKey(isp);
	}
	
}
