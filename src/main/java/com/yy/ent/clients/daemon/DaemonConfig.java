/*
 * Mutable settings bean for a DaemonClient. The string constants name each setting. The fields
 * hold the values DaemonClient reads (the access account and key, the registration port and an
 * optional group id), plus the daemon host and port, listener names and a ready time.
 */
package com.yy.ent.clients.daemon;

/**
 * 工厂类配置文件
 */
public class DaemonConfig {
	public static final String DAEMON_HOST = "daemonHost";
	public static final String DAEMON_PORT = "daemonPort";
	public static final String ACCESS_NAME = "accessAccount";
	public static final String ACCESS_KEY = "accessKey";
	
	/**
	 * 注册本service的端口
	 */
	public static final String REG_SV_PORT = "regSvPort";
	
	public static final String SERVER_ARRIVAL_LISTENER = "serverArrivalListener";
	public static final String SERVER_REMOVE_LISTENER = "serverRemoveListener";
	public static final String GROUP_ID = "groupId";
	public static final String READY_TIME = "readytime";


	private String daemonHost;
	private int daemonPort;
	/**
	 * Written as the TCP port in this host's registration entry by registerToDaemon.
	 */
	private int regSvPort;
	/**
	 * DaemonClient builds its S2S client only when both the account and the key are non-blank.
	 */
	private String accessAccount;
	private String accessKey;
	private String serverArrivalListener;
	private String serverRemoveListener;
	/**
	 * Zero means unset; registerToDaemon then keeps the S2S client's own group.
	 */
	private int groupId;
	private int readyTime;

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getRegSvPort() {
		return regSvPort;
	}

	public void setRegSvPort(int regSvPort) {
		this.regSvPort = regSvPort;
	}

	public String getAccessAccount() {
		return accessAccount;
	}

	public void setAccessAccount(String accessAccount) {
		this.accessAccount = accessAccount;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getServerArrivalListener() {
		return serverArrivalListener;
	}

	public String getDaemonHost() {
		return this.daemonHost;
	}

	public void setDaemonHost(String daemonHost){
		this.daemonHost = daemonHost;
	}

	public int getDaemonPort(){
		return this.daemonPort;
	}

	public void setDaemonPort(int daemonPort) {
		this.daemonPort = daemonPort;
	}

	public void setServerArrivalListener(String serverArrivalListener) {
		this.serverArrivalListener = serverArrivalListener;
	}

	public String getServerRemoveListener() {
		return serverRemoveListener;
	}

	public void setServerRemoveListener(String serverRemoveListener) {
		this.serverRemoveListener = serverRemoveListener;
	}

	@Override
	public String toString() {
		return "DaemonConfig{" +
				"daemonHost='" + daemonHost + '\'' +
				", daemonPort=" + daemonPort +
				", regSvPort=" + regSvPort +
				", accessAccount='" + accessAccount + '\'' +
				", accessKey='" + accessKey + '\'' +
				", serverArrivalListener='" + serverArrivalListener + '\'' +
				", serverRemoveListener='" + serverRemoveListener + '\'' +
				", groupId=" + groupId +
				'}';
	}

	public int getReadyTime() {
		return readyTime;
	}

	public void setReadyTime(int readyTime) {
		this.readyTime = readyTime;
	}
}
