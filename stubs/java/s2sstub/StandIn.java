package s2sstub;

import com.yy.ent.clients.s2s.S2SClient;
import com.yy.ent.clients.s2s.S2SMeta;
import com.yy.ent.clients.s2s.constant.MetaStatus;
import com.yy.ent.clients.s2s.constant.SessionStatus;
import com.yy.ent.clients.s2s.util.HostInfoUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the maker's native S2S client library and the S2S discovery server behind it,
 * which cannot be had. libs2sclient.so, built from stubs/s2sclient.c, hands every native method of
 * S2SClient on to the static methods here.
 * <p>
 * The registry is one file per registered service, named by its server id, in a folder that all
 * processes of this machine share: the system property s2s.registry.dir, by default s2s-registry
 * under java.io.tmpdir. A daemon thread per client reads it a short while after initialize and
 * then every few hundred ms, keeps what matches the client's subscription and hands what is new,
 * changed or gone to the client's private callBack.
 */
public final class StandIn {
	private static final long FIRST_READ_MS = 300;
	private static final long READ_EVERY_MS = 200;
	private static final String SUFFIX = ".entry";
	private static final AtomicLong HANDLES = new AtomicLong();
	private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<Long, Session>();

	private StandIn() {
	}

	private static Path registry() {
		return Paths.get(System.getProperty("s2s.registry.dir",
				Paths.get(System.getProperty("java.io.tmpdir"), "s2s-registry").toString()));
	}

	public static long createMetaServer(Object client) {
		long handle = HANDLES.incrementAndGet();
		SESSIONS.put(handle, new Session((S2SClient) client));
		return handle;
	}

	public static int initialize(long handle, String account, String key, int type) {
		try {
			Files.createDirectories(registry());
		} catch (IOException e) {
			return -1;
		}
		Session session = SESSIONS.get(handle);
		synchronized (session) {
			session.name = account;
			session.type = type;
		}
		Thread reader = new Thread(session, "s2s-stand-in-" + account);
		reader.setDaemon(true);
		reader.start();
		return 0;
	}

	public static int subscribe(long handle, String condition) {
		Session session = SESSIONS.get(handle);
		synchronized (session) {
			session.condition = parse(condition);
		}
		return 0;
	}

	public static int setGroupId(long handle, int groupId) {
		Session session = SESSIONS.get(handle);
		synchronized (session) {
			session.groupId = groupId;
			return session.serverId == 0 ? 0 : session.write();
		}
	}

	public static int setMine(long handle, byte[] data) {
		Session session = SESSIONS.get(handle);
		synchronized (session) {
			session.data = data;
			session.bindPending = true;
			return session.write();
		}
	}

	public static S2SMeta getMine(long handle) {
		Session session = SESSIONS.get(handle);
		synchronized (session) {
			return session.serverId == 0 ? null : session.mine();
		}
	}

	public static int delMine(long handle) {
		Session session = SESSIONS.get(handle);
		synchronized (session) {
			try {
				if (session.serverId != 0) {
					Files.deleteIfExists(entryFile(session.serverId));
				}
				session.serverId = 0;
				return 0;
			} catch (IOException e) {
				return -1;
			}
		}
	}

	private static Path entryFile(long serverId) {
		return registry().resolve(serverId + SUFFIX);
	}

	/**
	 * Reads the condition that SubFilter.toCondition writes: clauses joined by "or", each a list
	 * of "key = value" joined by "and".
	 */
	private static List<Map<String, String>> parse(String condition) {
		List<Map<String, String>> clauses = new ArrayList<Map<String, String>>();
		for (String clause : condition.trim().split("\\)\\s+or\\s+\\(")) {
			Map<String, String> terms = new HashMap<String, String>();
			for (String term : clause.replaceAll("^\\(|\\)$", "").split("\\s+and\\s+")) {
				String[] keyValue = term.split("=", 2);
				terms.put(keyValue[0].trim(), keyValue[1].trim().replaceAll("^'|'$", ""));
			}
			clauses.add(terms);
		}
		return clauses;
	}

	private static boolean matches(List<Map<String, String>> clauses, S2SMeta meta) {
		if (clauses == null) {
			return true;
		}
		for (Map<String, String> terms : clauses) {
			boolean all = true;
			for (Map.Entry<String, String> term : terms.entrySet()) {
				all &= term.getValue().equals(field(meta, term.getKey()));
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	private static String field(S2SMeta meta, String key) {
		if ("name".equals(key)) {
			return meta.getName();
		} else if ("group_id".equals(key)) {
			return String.valueOf(meta.getGroupId());
		} else if ("type".equals(key)) {
			return String.valueOf(meta.getType());
		}
		return null;
	}

	/**
	 * Every readable entry of the registry; an entry being written or deleted meanwhile is
	 * skipped.
	 */
	private static List<S2SMeta> readRegistry() throws IOException {
		List<S2SMeta> entries = new ArrayList<S2SMeta>();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(registry(), "*" + SUFFIX)) {
			for (Path file : files) {
				String fileName = file.getFileName().toString();
				long serverId = Long.parseLong(fileName.substring(0, fileName.length() - SUFFIX.length()));
				try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
					String name = in.readUTF();
					int type = in.readInt();
					int groupId = in.readInt();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					entries.add(new S2SMeta(name, data, type, groupId, serverId, MetaStatus.S2SMETA_OK_C));
				} catch (IOException e) {
					continue;
				}
			}
		}
		return entries;
	}

	private static boolean same(S2SMeta a, S2SMeta b) {
		return a.getName().equals(b.getName()) && a.getType() == b.getType()
				&& a.getGroupId() == b.getGroupId() && Arrays.equals(a.getData(), b.getData());
	}

	/**
	 * One client's session: its own entry, its subscription and what it was last told.
	 */
	private static final class Session implements Runnable {
		private final S2SClient client;
		private String name;
		private int type;
		private int groupId = HostInfoUtils.getGroupId();
		private long serverId;
		private byte[] data;
		private List<Map<String, String>> condition;
		private boolean bindPending;
		private Map<Long, S2SMeta> known = new HashMap<Long, S2SMeta>();

		Session(S2SClient client) {
			this.client = client;
		}

		S2SMeta mine() {
			return new S2SMeta(name, data, type, groupId, serverId, MetaStatus.S2SMETA_OK_C);
		}

		/**
		 * Writes the own entry, taking a new unique server id on the first write. The file is
		 * replaced whole, so readers never see half of it.
		 */
		int write() {
			try {
				while (serverId == 0) {
					long id = ThreadLocalRandom.current().nextLong(1, 1L << 32);
					try {
						Files.createFile(entryFile(id));
						serverId = id;
					} catch (FileAlreadyExistsException e) {
						continue;
					}
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF(name);
				out.writeInt(type);
				out.writeInt(groupId);
				out.writeInt(data.length);
				out.write(data);
				Path temp = Files.createTempFile(registry(), serverId + "-", ".tmp");
				Files.write(temp, bytes.toByteArray());
				Files.move(temp, entryFile(serverId), StandardCopyOption.ATOMIC_MOVE,
						StandardCopyOption.REPLACE_EXISTING);
				return 0;
			} catch (IOException e) {
				return -1;
			}
		}

		@Override
		public void run() {
			try {
				Method callBack = S2SClient.class.getDeclaredMethod("callBack", int.class, S2SMeta[].class);
				callBack.setAccessible(true);
				Thread.sleep(FIRST_READ_MS);
				boolean first = true;
				while (true) {
					List<S2SMeta> changes = new ArrayList<S2SMeta>();
					boolean bind;
					synchronized (this) {
						Map<Long, S2SMeta> now = new HashMap<Long, S2SMeta>();
						for (S2SMeta meta : readRegistry()) {
							if (matches(condition, meta)) {
								now.put(meta.get32bitMusicServerId(), meta);
							}
						}
						for (S2SMeta meta : now.values()) {
							S2SMeta before = known.get(meta.get32bitMusicServerId());
							if (before == null || !same(before, meta)) {
								changes.add(meta);
							}
						}
						for (S2SMeta gone : known.values()) {
							if (!now.containsKey(gone.get32bitMusicServerId())) {
								changes.add(new S2SMeta(gone.getName(), gone.getData(), gone.getType(),
										gone.getGroupId(), gone.get32bitMusicServerId(), MetaStatus.S2SMETA_DIED_C));
							}
						}
						known = now;
						bind = bindPending;
						bindPending = false;
					}
					if (first || !changes.isEmpty()) {
						callBack.invoke(client, SessionStatus.S2S_SESSIONON_C, changes.toArray(new S2SMeta[0]));
					}
					if (bind) {
						callBack.invoke(client, SessionStatus.S2S_SESSIONBIND_C, new S2SMeta[0]);
					}
					first = false;
					Thread.sleep(READ_EVERY_MS);
				}
			} catch (Exception e) {
				throw new IllegalStateException("S2S stand-in stopped reading " + registry(), e);
			}
		}
	}
}
