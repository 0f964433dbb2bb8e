package com.yy.ent.clients.s2s;

/**
 * Per batch the client calls onBind, onAdd, onRemove, then onRefresh; thrown exceptions are
 * logged, not rethrown.
 */
public interface S2SCallback {
	/**
	 * 获取到服务端列表的回调，包含本次收到的服务端信息
	 * @param s2sMetaList S2S 服务端列表
	 */
	void onRefresh(S2SMeta[] s2sMetaList);
	
	/**
	 * 新上线的服务端回调
	 * @param s2sMeta S2S 服务端信息
	 */
	void onAdd(S2SMeta s2sMeta);
	
	/**
	 * 服务端下线回调
	 * @param s2sMeta S2S 服务端信息
	 */
	void onRemove(S2SMeta s2sMeta);
	
	/**
	 * 成功注册或者重新注册回调
	 */
	void onBind();
}
