/*
 * Shared constants for the daemon client: a service id, a host info file path, the FIND_NO_ROOM
 * value that ConfigUtil.getRoomId returns when no room id is found, two IP kind codes, numeric
 * message URI codes and server status values.
 */
package com.yy.ent.clients.daemon;

public class Daemon {
    public static final int DAEMON_SVID = 18;
    public static final String configPath = "/home/dspeak/yyms/hostinfo.ini";
    /**
     * Returned by ConfigUtil.getRoomId when the file is missing or holds no idc_id value.
     */
    public static final int FIND_NO_ROOM = -1;
    public static final int D_IP = 1;
    public static final int W_IP = 2;

    /**
     * Numeric message type codes; the trailing notes give the purpose of several of them.
     */
    public static class URI{
        public static final int SERVER_ADD_STR = 3090 ;//注册一个服务到ppcenter

        public static final int LOAD_REPORT = 4114;
        public static final int ALLOW_IPS =5138 ;

        public static final int REGISTER_STR2_SV =5394 ;//客户端注册一个服务到服务端
        public static final int REGISTER_SERVER_RES2_SV =5906 ;//服务端返回注册成功

        public static final int SERVER_START_SV =6162 ;//启动一个服务
        public static final int SERVER_ADD_STR_SV =6418 ;//注册一个服务
        public static final int SERVER_RECOVER_SV =6674 ;//恢复一个服务
        public static final int REG_FAVREC_STR_RES_SV =7698 ;//注册服务成功
        public static final int SERVERS_STATUS_CHANGE_SV =7954 ;//客户端连接daemon服务通知
        public static final int SERVER_PING2 =8210 ;//客户端对服务的ping服务通知

        public static final int SERVER_REMOVE2 =8466 ;//移除一个服务

        public static final int CLIENT_STATUS_CHANGE =7186 ;//客户端通用服务通知

        public static final int CLIENT_RECOVER =3858 ;//恢复daemon client通用服务
    }

    /**
     * Lifecycle states, numbered in increasing order from INITIAL (0) to RUNNING (3).
     */
    public static class ServerStatus{
        public static final int INITIAL = 0;	//初始化
        public static final int WAITING = 1;	//等待设置信息
        public static final int READY = 2;		//就绪
        public static final int RUNNING = 3;	//运行状态
    }

}
