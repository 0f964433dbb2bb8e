/*
 * Converts an S2S meta into a DaemonServerInfo; DaemonClient chooses one adapter per service name.
 */
package com.yy.ent.clients.daemon;

import com.yy.ent.clients.s2s.S2SMeta;

public interface DataAdapter {
	DaemonServerInfo buildServerInfo(S2SMeta s2sMeta) throws Exception;
}
