/*
 * Static helpers for plain config files and for the daemon server list. getRoomId scans a file for
 * the first line containing idc_id and parses its value, falling back to Daemon.FIND_NO_ROOM.
 * readProperties loads a properties file, and replaceTxtByStr rewrites one key=value line in
 * place. getServerInfos asks a DaemonClient for a service's servers and joins their ip:port pairs
 * with commas; DefaultDaemonClientReady writes that string into a file through replaceTxtByStr.
 * getIntValue reads a numeric property, with 0 as the default.
 */
package com.yy.ent.clients.daemon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUtil {
	private static Logger m_logger = LoggerFactory.getLogger(ConfigUtil.class);
	private final static String ROOM_ID_KEY = "idc_id";
	/**
	 * Returns Daemon.FIND_NO_ROOM when the file is missing or has no idc_id line; otherwise the
	 * extracted value is parsed as an int.
	 */
	public static int getRoomId(String path) {
		String roomId = readFileByLines(path);
		if(StringUtils.isNotBlank(roomId)) {
			m_logger.info(" getRoomId "+" roomId:"+roomId);
			return Integer.valueOf(roomId);
		}
		return Daemon.FIND_NO_ROOM;
	}
	/**
	 * Returns the text left after stripping the key and the equals signs from the first line
	 * containing idc_id, so "idc_id = 12" gives "12". It returns null if the file is missing or no
	 * line matches, because the loop then ends with tempString null.
	 */
	private static String readFileByLines(String fileName) {
		File file = new File(fileName);
		if(!file.exists()) {
			m_logger.warn("file: " + fileName +", is not exist!");
			return null;
		}
		BufferedReader reader = null;
		String tempString = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			while ((tempString = reader.readLine()) != null) {
				// The key is matched anywhere in the line, not only at its start.
				if (tempString.trim().indexOf(ROOM_ID_KEY) >= 0) {
					tempString = tempString.replace(ROOM_ID_KEY, "").trim();//得到所在机房的idc_id
					// Every '=' is removed, so both "idc_id=12" and "idc_id = 12" yield "12".
					tempString = tempString.replace("=", "").trim();
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
		return tempString;
	}
	
	/**
	 * A null name gives an empty Properties. A missing or unreadable file is logged and yields
	 * whatever was loaded, so callers never get null.
	 */
	public static Properties readProperties(String fileName) {
		InputStream in = null;
		Properties pros = new Properties();

		try {
			if (null == fileName) {
				return pros;
			}

			in = new FileInputStream(fileName);
			pros.load(in);
		} catch (Exception e) {
			m_logger.error("reading file: " + fileName + " failed!" + e);
		} finally {
			try {
				if (null != in)
					in.close();
			} catch (IOException e) {
				m_logger.error("fileInputStream close failed!");
			}
		}

		return pros;
	}
	
	/**
	 * Copies the lines before the first one that starts with replaceKey, puts
	 * replaceKey=replaceStr in that line's place, copies the rest, then overwrites the whole file.
	 * With no matching line, the new entry becomes the last line. Lines are rejoined with the
	 * platform separator, and a final trailing newline is not kept.
	 */
	public static void replaceTxtByStr(String replaceStr, String replaceKey, String path) throws Exception {
		File file =new File(path);
		FileInputStream fis = new FileInputStream(file);
		InputStreamReader isr = new InputStreamReader(fis);
		BufferedReader br = new BufferedReader(isr);
		StringBuffer buf = new StringBuffer();
		
		String temp;
		while ((temp = br.readLine()) != null && !temp.startsWith(replaceKey)) {
			buf.append(temp);
			buf.append(System.getProperty("line.separator"));
		}
		
		// The first loop has already read and dropped the matching line, so this entry takes its
		// place.
		buf.append(replaceKey).append("=").append(replaceStr);
		
		while ((temp = br.readLine()) != null) {
			buf.append(System.getProperty("line.separator"));
			buf.append(temp);
		}
		br.close();
		
		FileOutputStream fos = new FileOutputStream(file);
		PrintWriter pw = new PrintWriter(fos);
		pw.write(buf.toString().toCharArray());
		pw.flush();
		pw.close();
	}
	
	/**
	 * Servers with no IPs are skipped, and with onlySameRoom set, so are servers whose groupId
	 * differs from this host's. For example, a server with IPs x and y on port 80 and another with
	 * z on port 90 give "x:80,y:80,z:90".
	 */
	public static String getServerInfos(DaemonClient daemonClient, String localIp, String svName, boolean onlySameRoom) {	
		List<DaemonServerInfo> serverInfos = daemonClient.getServiceByName(svName);
		StringBuilder sb = new StringBuilder();
		
		long groupId = daemonClient.getGroupId();
		int ipType = daemonClient.getIspType();
		
		if(serverInfos != null) {
			for(DaemonServerInfo serverInfo:serverInfos){		
				if(onlySameRoom && groupId != serverInfo.groupId) {
					continue;
				}
				if(m_logger.isDebugEnabled()) {
					m_logger.debug("appIsDip is: " + ipType + ", sstr: " + serverInfo.name
							           + ", dip: " + serverInfo.ipList + ", serverId: " + serverInfo.serverId
							           + ", port: " + serverInfo.port + ", groupId: " + serverInfo.groupId);
				}
				
				if(serverInfo.ipList != null && serverInfo.ipList.size() > 0) {
					sb.append(serverInfo.toIpPortStr()).append(",");
				}
			}
		}
		
		// Drops the trailing comma; an empty builder returns an empty string.
		return (sb.length() == 0) ? sb.toString(): sb.toString().substring(0, sb.length() - 1);
	}
	
	/**
	 * isNumeric rejects null, empty and signed values, so a missing key or "-5" gives 0. Digits
	 * beyond the int range make parseInt throw.
	 */
	public static int getIntValue(Properties properties, String key) {
		String value = properties.getProperty(key);
		if (StringUtils.isNumeric(value)) {
			return Integer.parseInt(value);
		}
		return 0;
	}

}
