/*
 * Declares a listener contract: a string from listenSv, and a handler receiving server info and a
 * client.
 */
package com.yy.ent.clients.daemon.listener;

import com.yy.ent.clients.daemon.DaemonClient;
import com.yy.ent.clients.daemon.DaemonServerInfo;

public interface DaemonListener {
    public String listenSv();
    public void handleEvent(DaemonServerInfo sinfo, DaemonClient client);
}
