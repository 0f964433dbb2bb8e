/*
 * Holds one S2S server entry in final fields: its name, raw registered bytes, payload type, group,
 * server id and status. The byte array is stored and returned as given, with no copy.
 */
package com.yy.ent.clients.s2s;

/**
 * 一个S2S服务端的信息：名称、类型、机房、服务ID、状态和它注册的数据
 */
public class S2SMeta {
	private final String name;
	private final byte[] data;
	private final int type;
	private final int groupId;
	private final long serverId;
	/**
	 * 0 usable, 1 gone, as MetaStatus says.
	 */
	private final int metaStatus;

	public S2SMeta(String name, byte[] data, int type, int groupId, long serverId, int metaStatus) {
		this.name = name;
		this.data = data;
		this.type = type;
		this.groupId = groupId;
		this.serverId = serverId;
		this.metaStatus = metaStatus;
	}

	public String getName() {
		return name;
	}

	public byte[] getData() {
		return data;
	}

	public int getType() {
		return type;
	}

	public int getGroupId() {
		return groupId;
	}

	/**
	 * Returns the serverId field under this name; StandIn draws these ids from 1 up to 2^32 - 1.
	 */
	public long get32bitMusicServerId() {
		return serverId;
	}

	public int getMetaStatus() {
		return metaStatus;
	}
}
