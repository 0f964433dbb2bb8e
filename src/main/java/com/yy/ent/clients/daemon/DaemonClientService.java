/*
 * Holds the DaemonClient that DaemonService.init builds from the config path at construction.
 */
package com.yy.ent.clients.daemon;

public class DaemonClientService {

    private DaemonClient client;

    public DaemonClientService(String cfgPath) throws Exception {
        this.client = DaemonService.init(cfgPath);
    }


    public DaemonClient getClient() {
        return client;
    }
}
