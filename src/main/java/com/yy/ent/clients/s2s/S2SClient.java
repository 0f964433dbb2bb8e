/*
 * Wraps a native service-discovery library: the class initializer copies it from a class-loader
 * resource to a temp file and loads it, and each instance creates a native handle that every
 * native call receives. A caller constructs the client and calls initialize, and subscribe and
 * setMine pass filters and its own description to the native side. The native side reports session
 * status and batches of server entries through callBack. callBack updates a name-to-id-to-entry
 * map under a write lock, then notifies the S2SCallback outside the lock. Query methods read that
 * map under the read lock, and getOptimizedServices narrows the result by group, then by ISP.
 */
package com.yy.ent.clients.s2s;

import com.yy.ent.clients.s2s.codec.ISPDecoder;
import com.yy.ent.clients.s2s.codec.S2SEntData;
import com.yy.ent.clients.s2s.constant.MetaStatus;
import com.yy.ent.clients.s2s.constant.MetaType;
import com.yy.ent.clients.s2s.constant.SessionStatus;
import com.yy.ent.clients.s2s.exception.S2SException;
import com.yy.ent.clients.s2s.util.HostInfoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务发现客户端
 */
public class S2SClient {
	private static final Logger LOG = LoggerFactory.getLogger(S2SClient.class);
	/**
	 * Guards servers: callBack writes under the write lock, and the query methods read under the
	 * read lock.
	 */
	private ReadWriteLock lock;
	/**
	 * Native handle created during field initialization, before the constructor body runs; every
	 * native method receives it as its first argument.
	 */
	private final long pointer = createMetaServer();
	private S2SCallback callback;
	private ISPDecoder ispDecoder;//运营商解码器
	/**
	 * Set once by registerShutdownHook, so repeated calls add only one hook.
	 */
	private Thread shutdownHook;
	/**
	 * Own entry as reported by the native side; it is refreshed on each session bind and read from
	 * other threads, hence volatile.
	 */
	private volatile S2SMeta mine;
	/**
	 * Keyed by entry name, then by 32-bit server id; a second entry with the same name and id
	 * replaces the first.
	 */
	private HashMap<String,Map<Long,S2SMeta>> servers;//S2S服务列表
	
	static{
		// Runs once when the class loads: it copies the bundled library to a temp file that is
		// deleted at JVM exit and loads it with System.load; any failure is logged, not rethrown.
		InputStream in = null;
		FileOutputStream out = null;
		try {
			ClassLoader cl = S2SClient.class.getClassLoader();
			in = cl.getResourceAsStream("libs2sclient.so");
			File library = File.createTempFile("libs2sclient", ".so");
			library.deleteOnExit();
			out = new FileOutputStream(library);
			int i;
			byte[] buf = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((i = in.read(buf, 0, buf.length)) > 0) {
				out.write(buf, 0, i);
			}
			LOG.info(library.toString());
			System.load(library.toString());
		} catch (Throwable e) {
			LOG.error(e.getMessage(), e);
		} finally {
			// Each stream is closed in its own try, so a failure closing one still lets the other
			// close.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}
	/********************************* CONSTRUCTOR ****************************************/
	public S2SClient(S2SCallback callback) {
		// A null callback is allowed; callBack then only updates the server map.
		this.callback = callback;
		this.servers = new HashMap<String,Map<Long,S2SMeta>>();
		this.lock = new ReentrantReadWriteLock();
		// Default decoder for ISP matching; setIspDecoder can replace it.
		this.ispDecoder = ISPDecoder.getInstance();
	}
	
	/**
	 * 设置IP解码器
	 */
	public void setIspDecoder(ISPDecoder ispDecoder){
		this.ispDecoder = ispDecoder;
	}
	
	/********************************* 客户端初始化 ****************************************/
	/**
	 * S2S客户端初始化
	 * @param jskeyspace
	 * @param jskeyvalue
	 */
	public void initialize(String jskeyspace, String jskeyvalue) {
		initialize(jskeyspace, jskeyvalue, MetaType.ENT);
	}
	/**
	 * S2S客户端初始化
	 * @param jskeyspace
	 * @param jskeyvalue
	 * @param type
	 */
	public void initialize(String jskeyspace, String jskeyvalue,int type){
		// A negative result from native initialization means failure; the two-argument form passes
		// type MetaType.ENT.
		int ret = initialize(pointer,jskeyspace,jskeyvalue,type);
		if(ret < 0) {
			throw new S2SException("S2S initialization failed");
		}
	}
	/**********************************C->Callback*****************************************/
	/**
	 * 由SO调用的回调，请读者忽略
	 * @param status
	 * @param metaList
	 */
	private void callBack(int status,S2SMeta metaList[]) {
		// Any exception here is logged, not propagated back into native code.
		try{
			// Status is handled first, so a bind refreshes mine before any listener runs.
			handleStatus(status);
			List<S2SMeta> added = new ArrayList<S2SMeta>();
			List<S2SMeta> removed = new ArrayList<S2SMeta>();
			// A null or empty array leaves the map untouched and skips onRefresh.
			if(!ArrayUtils.isEmpty(metaList)) {
				lock.writeLock().lock();
				try{
                    for (S2SMeta s2sMeta : metaList) {
                        // 状态1表示服务端下线
                        if (s2sMeta.getMetaStatus() == MetaStatus.S2SMETA_DIED_C) {
                            // An offline entry counts as removed only if it was stored.
                            if (removeServer(s2sMeta) != null) {
                                removed.add(s2sMeta);
                            }
                        } else {
                            // put returns the previous entry, so only an id not yet stored under
                            // that name counts as added; a repeated entry replaces the old one
                            // without notice.
                            if (addServer(s2sMeta) == null) {
                                added.add(s2sMeta);
                            }
                        }
                    }
				}finally{
					lock.writeLock().unlock();
				}
			}
			// Notifications run after the write lock is released, so other threads can query the
			// map while user code runs.
			if(callback != null) {
				// A bind fires onBind before the add and remove notifications of the same batch.
				if(status == SessionStatus.S2S_SESSIONBIND_C) {
					safeCallback(0,null);
				}
                // Within a batch, onAdd runs for each new entry and onRemove for each stored entry
                // taken out; onRefresh then gets the whole received array, offline and unchanged
                // entries included.
                for (S2SMeta s2sMeta : added) {
                    safeCallback(1, s2sMeta);
                }
                for (S2SMeta s2sMeta : removed) {
                    safeCallback(2, s2sMeta);
                }
                if(!ArrayUtils.isEmpty(metaList)) {
					safeCallback(3,metaList);
				}
			}
		}catch(Exception e) {
			LOG.error(e.getMessage(),e);
		}
	}
	
	
	/**
	 * Action codes: 0 onBind, 1 onAdd, 2 onRemove, 3 onRefresh; an exception from one listener is
	 * logged, so the remaining notifications of the batch are still delivered.
	 */
	private void safeCallback(int action,Object message) {
		try{
			switch(action) {
				case 0:
					callback.onBind();
					break;
				case 1:
					callback.onAdd((S2SMeta)message);
					break;
				case 2:
					callback.onRemove((S2SMeta)message);
					break;
				case 3:
					callback.onRefresh((S2SMeta[])message);
				default:
					break;
			}
		}catch(Exception e) {
			LOG.error(e.getMessage(),e);
		}
	}
	
	private void handleStatus(int status){
		// Status values that match no case are ignored.
		switch (status) {
			case SessionStatus.S2S_SESSIONOFF_C:
				LOG.info("session loss");
				break;
			case SessionStatus.S2S_SESSIONON_C:
				LOG.info("session init ok ");
				break;
			case SessionStatus.S2S_SESSIONBIND_C:
				LOG.info("session bind");
				// Keeps mine in step with the native side; getSelfIsp, getSelfGroupId and the
				// shutdown hook read it.
				mine = getMine();
				break;
			case SessionStatus.S2S_DNSERROR_C:
				// DNS and auth failures end the JVM, which also runs any registered shutdown hook.
				LOG.error("session init fail,dns error for more than 5 times");
				System.exit(-1);
				break;
			case SessionStatus.S2S_AUTHFAILURE_C:
				LOG.error("session init fail cause key auth fail");
				System.exit(-1);
				break;
			case SessionStatus.S2S_ERROR_C:
				LOG.error("session error for unknow reason");
				break;
		}
	}
	
	/**
	 * Returns the removed entry, or null when the name or id isn't stored; an inner map left empty
	 * stays in servers.
	 */
	private S2SMeta removeServer(S2SMeta s2sMeta) {
		Map<Long,S2SMeta> idmap = servers.get(s2sMeta.getName());
		if(idmap != null) {
			return idmap.remove(s2sMeta.get32bitMusicServerId());
		}else{
			return null;
		}
	}
	
	/**
	 * Creates the inner map on first use of a name; returns the replaced entry, or null for a new
	 * id.
	 */
	private S2SMeta addServer(S2SMeta s2sMeta) {
		Map<Long,S2SMeta> idmap = servers.get(s2sMeta.getName());
		if(idmap != null) {
			return idmap.put(s2sMeta.get32bitMusicServerId(), s2sMeta);
		}else{
			idmap = new HashMap<Long,S2SMeta>();
			servers.put(s2sMeta.getName(), idmap);
			return idmap.put(s2sMeta.get32bitMusicServerId(), s2sMeta);
		}
	}
	
	/**********************************C->LOG*****************************************/
	/**
	 * CLOG 打印日志内部实现，请读者忽略
	 */
	private static void soLog(int level,String log) {
        // Maps native levels: 3 and below go to error, 4 to warn, 5 to info, 6 and 7 to debug, and
        // anything above 7 is dropped; for example level 6 logs at debug.
        if (level <= 3) {
            LOG.error(log);
        } else if (level <= 4) {
            LOG.warn(log);
        } else if (level <= 5) {
            LOG.info(log);
        } else if (level <= 7) {
            LOG.debug(log);
        }
    }
	
	/**
	 * C++编写的对象方法调用，请读者忽略
	 */
	private native long createMetaServer();
	/**
	 * C++编写的对象方法调用，请读者忽略
	 * @param pointer
	 * @param jskeyspace
	 * @param jskeyvalue
	 * @param type
	 */
	private native int initialize(long pointer,String jskeyspace,String jskeyvalue,int type);
	/**
	 * C++编写的对象方法调用，请读者忽略
	 * @param pointer
	 * @param condition
	 */
	private native int subscribe(long pointer,String condition);
	/**
	 * C++编写的对象方法调用，请读者忽略
	 * @param pointer
	 * @param rawMyInfo
	 */
	private native int setMine(long pointer,byte[] rawMyInfo);
	/**
	 * C++编写的对象方法调用，请读者忽略
	 * @param pointer
	 */
	private native S2SMeta getMine(long pointer);
	/**
	 * C++编写的对象方法调用，请读者忽略
	 * @param pointer
	 */
	private native int delMine(long pointer);
	/**
	 * C++编写的对象方法调用，请读者忽略
	 * @param pointer
	 * @param gid
	 */
	private native int setGroupId(long pointer,int gid);
	/********************************* 客户端订阅 ****************************************/
	/**
	 * 订阅你感兴趣的服务端类型
	 * 类似SQL的WHERE语句
	 * @param filters
	 */
	public int subscribe(List<SubFilter> filters){
		// toCondition throws NullPointerException for an empty list or for a filter with no
		// condition, before any native call.
		return subscribe(pointer,SubFilter.toCondition(filters));
	}
	/********************************* 客户端设置自己 ****************************************/
	/**
	 * 设置自己信息，以便让平台知道自己的上下线
	 * @param rawMyInfo
	 */
	public int setMine(byte[] rawMyInfo) {
		return setMine(pointer,rawMyInfo);
	}
	/**
	 * 设置自己信息，以便让平台知道自己的上下线
	 * @param s2sAdvertise
	 */
	public int setMine(S2SEntData s2sAdvertise) {
		//填充ip列表
		if(s2sAdvertise.getIpList().isEmpty()) {
			// Host addresses are written only when the caller supplied no IPs; supplied ones are
			// kept as given.
			s2sAdvertise.writeIp(HostInfoUtils.getIpList());
		}
		return setMine(pointer,s2sAdvertise.toByteArray());
	}
	/**
	 * 客户端主动下线
	 */
	public int delMine() {
		return delMine(pointer);
	}
	
	/**
	 * 获取自己的服务端信息
	 */
	public S2SMeta getMine(){
		// Asks the native side on every call; unlike the mine field, the result isn't cached.
		return getMine(pointer);
	}
	/********************************* 客户端获取服务端列表 ****************************************/
	/**
	 * 获取所有S2S服务列表
	 */
	public List<S2SMeta> getServices() {
		// Builds a new flat list of entries from all names, so callers may change it without
		// touching the map.
		lock.readLock().lock();
		try{
			Collection<Map<Long,S2SMeta>> c = servers.values();
			ArrayList<S2SMeta> rt = new ArrayList<S2SMeta>();
			for(Map<Long,S2SMeta> map:c) {
				rt.addAll(map.values());
			}
			return rt;
		}finally{
			lock.readLock().unlock();			
		}
	}
	
	/**
	 * 根据服务类型获取所有服务列表
	 * @param name
	 */
	public List<S2SMeta> getServicesByName(String name){
		lock.readLock().lock();
		try{
			// An unknown name gives null, not an empty list.
			Map<Long,S2SMeta> m = servers.get(name);
			if(m == null) {
				return null;
			}
			return new ArrayList<S2SMeta>(m.values());
		}finally{
			lock.readLock().unlock();
		}
	}
	/**
	 * <p>
	 * 获取优化后的服务列表，实现就近访问算法（同机房 > 同运营商 > 全部）
	 * </p>
	 * @param name 对端角色名
	 * @return 优选后的对端列表
	 */
	public List<S2SMeta> getOptimizedServices(String name) {
		// Uses the own group id: mine's when it is nonzero, otherwise the host's.
		return getOptimizedServices(name,getSelfGroupId());
	}
	
	/**
	 * <p>
	 * 获取优化后的服务列表，实现就近访问算法（同机房 > 同运营商 > 全部）
	 * </p>
	 * @param name 对端角色名
	 * @param peerGroupId 对端IDC
	 * @return 优选后的对端列表
	 */
	public List<S2SMeta> getOptimizedServices(String name,int peerGroupId){
		lock.readLock().lock();
		try{
			List<S2SMeta> metas = getServicesByName(name);
			// A null or empty list is returned unchanged, so an unknown name yields null.
			if(CollectionUtils.isEmpty(metas)) {
				return metas;
			}
			// A group id of 0 skips the same-room step. Example: entries in groups 3, 3 and 5 with
			// peerGroupId 3 return the two group-3 entries; with 7 the ISP step runs instead.
			if(peerGroupId != 0) {
				List<S2SMeta> sameroom = filterSameGroup(metas, peerGroupId);
				if(CollectionUtils.isNotEmpty(sameroom)) {
					return sameroom;
				}
			}
			Set<Integer> isps = getSelfIsp();
			List<S2SMeta> result = new ArrayList<S2SMeta>();
			for(S2SMeta s2sMeta : metas) {
				if(hasSameIsp(isps,s2sMeta)) {
					result.add(s2sMeta);
				}
			}
			// When no entry shares an ISP, every entry of the name is returned.
			if(result.isEmpty()){
				return metas;
			}else{
				return result;			
			}
		}finally{
			lock.readLock().unlock();
		}
	}
	
	/**
	 * 设置自身机房ID
	 * @param groupId 机房ID
	 */
	public int setGroupId(int groupId) {
		return setGroupId(pointer,groupId);
	}
	
	/************************* UTILS ***********************************/
	
	private Set<Integer> getSelfIsp(){
		//1、来自服务发现回调
		Set<Integer> isps = ispDecoder.getISP(mine);
		// An empty decoder result falls back to the keys of the host IP map.
		if(!isps.isEmpty()) {
			return isps;
		}
		//2、来自网卡获取
		return HostInfoUtils.getIpList().keySet();
	}
	
	/**
	 * Own group comes from mine when it is bound with a nonzero id, otherwise from the host.
	 */
	private int getSelfGroupId(){
		if(mine != null && mine.getGroupId() != 0) {
			return mine.getGroupId();
		}
		return HostInfoUtils.getGroupId();
	}
	
	/**
	 * True when the two ISP sets intersect; for example own {1,2} and peer {2,3} leave {2}, so the
	 * result is true.
	 */
	private boolean hasSameIsp(Set<Integer> myIsp, S2SMeta meta2){
		Set<Integer> isp2 = ispDecoder.getISP(meta2);
		isp2.retainAll(myIsp);
		return (!isp2.isEmpty());
	}
	
	/**
	 * Keeps the entries whose group equals groupId, in order; an empty result makes the caller
	 * fall through to ISP matching.
	 */
	private List<S2SMeta> filterSameGroup(List<S2SMeta> metas,int groupId){
		int s = metas.size();
		List<S2SMeta> result = new ArrayList<S2SMeta>();
        for (int i = 0; i < s; i++) {
			if(metas.get(i).getGroupId() == groupId) {
				result.add(metas.get(i));
			}
		}
		return result;
	}

	/********************************* FEATURES ****************************************/
	
	/**
	 * 注册退出清理钩子
	 */
	public void registerShutdownHook() {
		// Later calls reuse the first hook, so delMine is registered only once.
		if(shutdownHook == null) {
			shutdownHook = new Thread(){
				public void run() {
					// mine is set only by a session bind, so before a bind the hook sends no
					// delMine.
					if(mine != null) {
						delMine();
					}
				}
			};
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}
	}

	
}
