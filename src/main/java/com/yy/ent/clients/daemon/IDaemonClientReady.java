/*
 * A task that DaemonClient runs on readiness; isFinish reports whether its work has completed.
 */
package com.yy.ent.clients.daemon;

/**
 * 用户收到DaemonReady通知后，需要处理的业务逻辑
 */
public interface IDaemonClientReady {
	void onReady(DaemonClient client); 
	
	boolean isFinish(DaemonClient client);
}
