/*
 * Wraps an S2S client to register this process, look up services by name and pass S2S events on.
 * The constructor builds the S2S client only when the config has an access account and key. Its
 * callback turns each added or removed meta into a DaemonServerInfo through a per-name DataAdapter
 * and hands it to the listeners for that service name. The first refresh runs the ready tasks and
 * then raises m_registerConfirmFlag, which isReady polls, so a caller can register and then wait
 * with isReady before querying services.
 */
package com.yy.ent.clients.daemon;

import com.yy.ent.clients.daemon.listener.ServerArrivalListener;
import com.yy.ent.clients.daemon.listener.ServerRemoveListener;
import com.yy.ent.clients.s2s.S2SCallback;
import com.yy.ent.clients.s2s.S2SClient;
import com.yy.ent.clients.s2s.S2SMeta;
import com.yy.ent.clients.s2s.SubFilter;
import com.yy.ent.clients.s2s.codec.S2SEntData;
import com.yy.ent.clients.s2s.util.HostInfoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaemonClient {

	private static Logger logger = LoggerFactory.getLogger(DaemonClient.class);
	
	private DaemonConfig config;

	private S2SClient s2SClient;	//底层的S2S客户端
	
	/**
	 * Set by the first refresh or by a bind. It is volatile so that reads on other threads, such
	 * as isReady's polling, see the update.
	 */
	public volatile boolean m_registerConfirmFlag; 						//注册完成标志
	public static final int ENT_S2S_TYPE = 4096;
	/**
	 * Copy-on-write lists let tasks and listeners be added while an event is being dispatched;
	 * dispatch iterates over a snapshot.
	 */
	private CopyOnWriteArrayList<IDaemonClientReady> m_clientReadyTaskList = new CopyOnWriteArrayList<>();
	private CopyOnWriteArrayList<ServerArrivalListener> serverArrivalListeners = new CopyOnWriteArrayList<>();
	private CopyOnWriteArrayList<ServerRemoveListener> serverRemoveListeners = new CopyOnWriteArrayList<>();
	/**
	 * Adapters keyed by service name; names without one use defaultDataAdapter.
	 */
	private Map<String, DataAdapter> adapters = new HashMap<String, DataAdapter>();
	private DataAdapter defaultDataAdapter = new EntDataAdapter();

	/**
	 * Without a non-null config carrying a non-blank account and key, s2SClient stays null.
	 * subscribe then does nothing, registerToDaemon returns 0 and getServiceByName with a group
	 * returns an empty list.
	 */
	public DaemonClient(DaemonConfig config) throws Exception {
		this.config = config;
		if(config!=null &&
				StringUtils.isNotBlank(config.getAccessAccount())
				&& StringUtils.isNotBlank(config.getAccessKey()))
		{
				this.createS2sClient();
		}
	}

	public void createS2sClient()
	{
		this.s2SClient = new S2SClient(new S2SCallback() {

			@Override
			public void onAdd(S2SMeta s2SMeta) {
				logger.info("+++++++++++++++++onAdd " + s2SMeta.getName());
				doServerArrivalEvent(s2SMetaToServerInfo(s2SMeta));
			}

			@Override
			public void onRefresh(S2SMeta[] metas) {
				// Only a refresh that finds the flag false runs the ready tasks. onBind also sets
				// the flag, so if a bind arrives before any refresh, the tasks are not run from
				// here. If a task throws, the flag is not set and a later refresh runs the tasks
				// again.
				if(!m_registerConfirmFlag){
					logger.info("===========on refresh server list size : " + metas.length);
					for(S2SMeta s2SMeta:metas){
						logger.info("+++++++++++++++++ S2SClient init return server name: " + s2SMeta.getName());
					}
					doBizCallBackIfNeed();
					m_registerConfirmFlag = true;
				}
			}

			@Override
			public void onRemove(S2SMeta s2SMeta) {
				logger.info("----------------------------onRemove " + s2SMeta.getName());
				doServerRemoveEvent(s2SMetaToServerInfo(s2SMeta));
			}

			@Override
			public void onBind() {
				logger.info("################# onBind ###############");
				m_registerConfirmFlag = true;
			}
		});
		s2SClient.initialize(this.config.getAccessAccount(), this.config.getAccessKey());
		s2SClient.registerShutdownHook();
	}

	/**
	 * 订阅服务列表，可以不要
	 * @param filters
	 */
	public void subscribe(List<SubFilter> filters){
		if(s2SClient!=null){
			s2SClient.subscribe(filters);
		}
	}
	/**
	 * Wraps the type in a single filter and subscribes with it.
	 */
	public void subscribe(int type)
	{
		List<SubFilter> filters = new ArrayList<SubFilter>();
		SubFilter sf = new SubFilter();
		sf.setS2sType(type);
		filters.add(sf);
		this.subscribe(filters);
	}
	/**
	 * Publishes this host's IP list and configured TCP port as its own entry and returns the
	 * result of setMine; it returns 0 when no S2S client exists.
	 */
	public int registerToDaemon() throws Exception {
		if(s2SClient != null) {
			S2SEntData data = new S2SEntData();
			data.writeTcpPort(this.config.getRegSvPort()).writeIp(HostInfoUtils.getIpList());
			int groupId = this.config.getGroupId();

			//If user do not set groupId, use daemonClient's groupId.
			if (groupId != 0) {
				s2SClient.setGroupId(groupId);
			}

			return s2SClient.setMine(data);
		}
		return 0;
	}

	public List<DaemonServerInfo> getServiceByName(String name) {
		return this.getServiceByName(name, this.getGroupId());
	}
	/**
	 * Queries getServicesByName with no group and returns null, not an empty list, when nothing
	 * matches. It needs s2SClient to exist.
	 */
	public List<DaemonServerInfo> getServiceByNameFromAllGroup(String name){
		List<DaemonServerInfo> ret = null;
		List<S2SMeta> metas = s2SClient.getServicesByName(name);
		if (metas != null && metas.size() > 0) {
			ret = new ArrayList<>();
			for (S2SMeta m : metas) {
				DaemonServerInfo d = this.s2SMetaToServerInfo(m);
				ret.add(d);
			}
		}
		return ret;
	}

	public List<DaemonServerInfo> getServiceByName(String name, int groupId) {
		if (s2SClient == null) {
			return new ArrayList<DaemonServerInfo>();
		}
		// A group id of zero or below falls back to this host's group from HostInfoUtils.
		if (groupId <= 0) {
			groupId = this.getGroupId();
		}
		List<S2SMeta> s2SMetas = s2SClient.getOptimizedServices(name, groupId);
		List<DaemonServerInfo> list = new ArrayList<>();
		if (s2SMetas != null && s2SMetas.size() > 0) {
			for (S2SMeta s2SMeta : s2SMetas) {
				list.add(this.s2SMetaToServerInfo(s2SMeta));
			}
		}
		logger.info("getServiceByName name=" + name + ",list size=" + list.size());
		return list;

	}

	public List<DaemonServerInfo> getServiceByNameFilter(String name,int groupId) {
		List<DaemonServerInfo> avaiServers = getServiceByName(name,groupId);
		// Shuffles the freshly built list in place, so each call returns the servers in random
		// order.
		Collections.shuffle(avaiServers);
		return avaiServers;
	}
	
	public List<DaemonServerInfo> getServiceByNameFilter(String name) {
		return this.getServiceByNameFilter(name, this.getGroupId());
	}

	/**
	 * Read from HostInfoUtils on each call, not from the config.
	 */
	public int getGroupId()
	{
		return HostInfoUtils.getGroupId();
	}
	public int getIspType()
	{
		return HostInfoUtils.getSimpleIspType();
	}



	/**
	 * Uses the adapter registered for the service name, else EntDataAdapter. Adapter errors are
	 * logged and an empty info is used. The meta's group, name, id, status and type then
	 * overwrite the adapter's values.
	 */
	private DaemonServerInfo s2SMetaToServerInfo(S2SMeta s2SMeta) {
		String name = s2SMeta.getName();
		DaemonServerInfo serverInfo = null;
		DataAdapter ad = this.adapters.get(name);
		if (ad == null) {
			ad = this.defaultDataAdapter;
		}
		try {
			serverInfo = ad.buildServerInfo(s2SMeta);
		} catch (Exception e) {
			logger.error("cannot process s2SMeta["+s2SMeta+"], reason:"+e.getMessage(), e);
			serverInfo = new DaemonServerInfo();
		}
		serverInfo.groupId = s2SMeta.getGroupId();
		serverInfo.name = name;
		serverInfo.serverId = s2SMeta.get32bitMusicServerId();
		serverInfo.status = s2SMeta.getMetaStatus();


		serverInfo.type = s2SMeta.getType();
		logger.info("s2SMetaToServerInfo,"+serverInfo.toString());
		return serverInfo;
	}

	/**
	 * 心跳注册后，获取是否成功 ，为毫秒
	 * @return
	 * @throws Exception
	 */
	public boolean isReady(int millisecond) throws Exception{
		// For example, isReady(25) sleeps 10, 10 and then 5 ms, checking the flag after each
		// sleep, and returns false if it is still unset. A value of zero or less only reads the
		// flag.
		if(millisecond <= 0) {
			return this.m_registerConfirmFlag;
		}
		if(this.m_registerConfirmFlag) {
			return this.m_registerConfirmFlag;
		}
		// 每隔10ms 探测注册结果
		do {
			int sleep = (millisecond > 10) ? 10:millisecond;
			millisecond = millisecond - sleep;
			Thread.sleep(sleep);
			if(this.m_registerConfirmFlag) {
				return this.m_registerConfirmFlag;
			}
		}while (millisecond > 0);
		return false;
	}

	/**
	 * 添加daemon就绪后要执行的回调任务
	 * @param daemonClientReady
	 */
	public void addDaemonClientReady(IDaemonClientReady daemonClientReady) {
		m_clientReadyTaskList.add(daemonClientReady);
	}

	/**
	 * 触发一下回调函数
	 */
	public void doBizCallBackIfNeed() {
		if(m_clientReadyTaskList == null) {
			return;
		}
		// Tasks run in insertion order on the caller's thread. An exception from onReady stops the
		// remaining tasks and propagates to the caller.
		for(IDaemonClientReady readyTask : m_clientReadyTaskList) {
			readyTask.onReady(this);
		}
	}

	public void addServerArrivalListener(ServerArrivalListener serverArrivalListener) {
		this.serverArrivalListeners.add(serverArrivalListener);
	}

	public void doServerArrivalEvent(DaemonServerInfo serverInfo) {
		if(null == serverArrivalListeners) return;
		// Only listeners whose listenSv equals the server's name are called. One listener's
		// exception is logged and does not stop the others.
		for(ServerArrivalListener arrivalListener : serverArrivalListeners) {
			if(!arrivalListener.listenSv().equals(serverInfo.name)) {
				continue;
			}
			try {
				arrivalListener.handleEvent(serverInfo, this);
			} catch (Exception e) {
				logger.error("",e);
				continue;
			}
		}
	}

	public void addServerRemoveListener(ServerRemoveListener serverRemoveListener) {
		this.serverRemoveListeners.add(serverRemoveListener);
	}

	public void doServerRemoveEvent(DaemonServerInfo serverInfo) {
		if(null == serverRemoveListeners) return;
		// Uses the same name matching and error handling as doServerArrivalEvent.
		for(ServerRemoveListener removeListener : serverRemoveListeners) {
			if(!removeListener.listenSv().equals(serverInfo.name)) {
				continue;
			}
			try {
				removeListener.handleEvent(serverInfo, this);
			} catch (Exception e) {
				logger.error("",e);
				continue;
			}
		}
	}

	public DaemonConfig getConfig() {
		return this.config;
	}

	/**
	 * Returns null when the S2S client has no own entry. Like delMine, it needs s2SClient to
	 * exist.
	 */
	public DaemonServerInfo getMine() {
		DaemonServerInfo ret = null;
		S2SMeta meta = this.s2SClient.getMine();
		if (meta != null) {
			ret = this.s2SMetaToServerInfo(meta);
		}
		return ret;
	}

	public int delMine() {
		return this.s2SClient.delMine();
	}

	public void addDataAdapter(String serviceName, DataAdapter da) {
		// Null adapters and null or empty names are ignored. A later adapter for the same name
		// replaces the earlier one and affects only conversions made afterwards.
		if (da == null || serviceName == null || "".equals(serviceName)) {
			return;
		}
		this.adapters.put(serviceName, da);
	}
}
