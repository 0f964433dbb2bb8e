/*
 * Ready task that writes a service's server list into a config file. onReady asks
 * ConfigUtil.getServerInfos for the comma-joined ip:port list, optionally limited to this host's
 * group, and stores it as replaceKey=list in the file at path. isFinish reports true only when the
 * client's register flag is set and a write has succeeded.
 */
package com.yy.ent.clients.daemon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDaemonClientReady implements IDaemonClientReady{

    private static final Logger m_logger = LoggerFactory.getLogger(DefaultDaemonClientReady.class);

    private String localIp;
    private String path;
    private String svName;
    private String replaceKey;
    private boolean onlySameRoom;
    /**
     * Set only after a successful write; it is volatile so that isFinish called on another thread
     * sees it.
     */
    private volatile boolean isFinish;
    /**
     * This constructor leaves onlySameRoom false, so servers are not filtered by group.
     */
    public DefaultDaemonClientReady(String localIp, String path, String svName, String replaceKey) {
        this.localIp = localIp;
        this.path = path;
        this.svName = svName;
        this.replaceKey = replaceKey;
    }

    public DefaultDaemonClientReady(String localIp, String path, String svName, String replaceKey, boolean onlySameRoom) {
        this.localIp = localIp;
        this.path = path;
        this.svName = svName;
        this.replaceKey = replaceKey;
        this.onlySameRoom = onlySameRoom;
    }


    /**
     * 准备好以后，将从daemon获取的server列表回写到配置文件中
     * @param client
     */
    @Override
    public void onReady(DaemonClient client) {
        String serversFromDaemon =  ConfigUtil.getServerInfos(client, this.localIp, this.svName, this.onlySameRoom);
        try {
            ConfigUtil.replaceTxtByStr(serversFromDaemon, replaceKey, path);
        } catch (Exception e) {
            // After a failed write, isFinish stays false.
            m_logger.error("update server list from daemon client failed! " + e);
            return;
        }
        if(m_logger.isDebugEnabled()) {
            m_logger.debug("update server list to " + path + " successfully!");
        }
        isFinish = true;
    }

    @Override
    public boolean isFinish(DaemonClient client) {
        return client.m_registerConfirmFlag && isFinish;
    }
}
