/*
 * Drives discovery end to end: providers publish through S2SClient, while consumers look up,
 * subscribe and listen through DaemonClient, all over a registry folder that is polled every few
 * hundred ms. Because results show up only after a poll, every check waits in await until the
 * state holds or DEADLINE_MS passes. Each service name carries a random suffix so entries from
 * other tests or runs sharing the folder never match. Every provider and registered client is
 * deleted in leave, and the static heard list is cleared there.
 */
package com.yy.ent.clients.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yy.ent.clients.daemon.listener.ServerArrivalListener;
import com.yy.ent.clients.daemon.listener.ServerRemoveListener;
import com.yy.ent.clients.example.Example;
import com.yy.ent.clients.s2s.S2SClient;
import com.yy.ent.clients.s2s.S2SMeta;
import com.yy.ent.clients.s2s.SubFilter;
import com.yy.ent.clients.s2s.codec.S2SEntData;
import com.yy.ent.clients.s2s.constant.ISPType;
import com.yy.ent.clients.s2s.constant.MetaType;
import com.yy.ent.clients.s2s.util.IpUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The discovery jobs through DaemonClient and S2SClient, joined to the S2S stand-in of stubs/.
 */
public class DiscoveryTest {
	/**
	 * Upper bound for every await, and also the readytime written into settings files, so
	 * registration and discovery both get 15 s.
	 */
	private static final long DEADLINE_MS = 15000;
	/**
	 * Shared sink for Hears instances built by reflection through the no-argument constructor. It
	 * is a CopyOnWriteArrayList because callbacks add to it from the polling thread while the test
	 * thread reads it.
	 */
	static final List<DaemonServerInfo> heard = new CopyOnWriteArrayList<DaemonServerInfo>();
	/**
	 * Must be set before a settings file naming Hears is loaded, because the constructor reads it
	 * only once.
	 */
	static volatile String watched;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Everything collected here is deleted in leave so that later tests and runs do not find it in
	 * the registry.
	 */
	private final List<S2SClient> providers = new ArrayList<S2SClient>();
	private final List<DaemonClient> registered = new ArrayList<DaemonClient>();

	/** Keeps the events of one service; a settings file names it with watched and heard. */
	public static class Hears implements ServerArrivalListener, ServerRemoveListener {
		private final String name;
		private final List<DaemonServerInfo> events;

		/**
		 * A settings file can only name the class, so this constructor takes the static name and
		 * list instead of arguments.
		 */
		public Hears() {
			this(watched, heard);
		}

		Hears(String name, List<DaemonServerInfo> events) {
			this.name = name;
			this.events = events;
		}

		public String listenSv() {
			return name;
		}

		public void handleEvent(DaemonServerInfo sinfo, DaemonClient client) {
			events.add(sinfo);
		}
	}

	/**
	 * The entries are deleted so they drop out of the shared registry folder. heard is static and
	 * would otherwise carry events into the next test.
	 */
	@After
	public void leave() {
		for (S2SClient provider : providers) {
			provider.delMine();
		}
		for (DaemonClient client : registered) {
			client.delMine();
		}
		heard.clear();
	}

	/**
	 * For example, "svc" becomes "svc-" followed by a random UUID, so no two runs share a name.
	 */
	private static String unique(String name) {
		return name + "-" + UUID.randomUUID();
	}

	/**
	 * Polls every 20 ms. The condition is checked once more before each failure, so a state
	 * reached just at the deadline still passes.
	 */
	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + DEADLINE_MS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what);
			}
			Thread.sleep(20);
		}
	}

	/**
	 * A group id of 0 keeps the client's default group. setGroupId comes before setMine so the
	 * entry is published with the chosen group from its first write.
	 */
	private S2SClient provider(String name, int groupId, S2SEntData data) {
		S2SClient provider = new S2SClient(null);
		provider.initialize(name, "key");
		if (groupId != 0) {
			provider.setGroupId(groupId);
		}
		provider.setMine(data);
		providers.add(provider);
		return provider;
	}

	private static S2SEntData both(int port) {
		return new S2SEntData().writeTcpPort(port).writeIp(ISPType.CTL, IpUtils.ipToLong("1.0.0." + port))
				.writeIp(ISPType.CNC, IpUtils.ipToLong("2.0.0." + port));
	}

	/**
	 * Only account, key and registration port are set. The tests pass port 0 for clients that only
	 * look things up.
	 */
	private static DaemonConfig config(String account, int port) {
		DaemonConfig config = new DaemonConfig();
		config.setAccessAccount(account);
		config.setAccessKey("key");
		config.setRegSvPort(port);
		return config;
	}

	/**
	 * Reduces results to their ports so they can be compared regardless of order.
	 */
	private static Set<Integer> ports(Collection<DaemonServerInfo> infos) {
		Set<Integer> ports = new HashSet<Integer>();
		for (DaemonServerInfo info : infos) {
			ports.add(info.port);
		}
		return ports;
	}

	private static Set<Integer> ports(Integer... ports) {
		return new HashSet<Integer>(Arrays.asList(ports));
	}

	private File settings(String... lines) throws Exception {
		return ConfigUtilTest.file(folder, lines);
	}

	/**
	 * watched is set before the file is read, so the reflected Hears listens for this client's own
	 * account. With readytime at DEADLINE_MS, registration is expected to be confirmed by the time
	 * getClient returns, so isReady(0) need not wait.
	 */
	@Test
	public void startsFromSettingsFileRegistersAndAddsTheListener() throws Exception {
		watched = unique("settings");
		File file = settings("accessAccount=" + watched, "accessKey=key", "regSvPort=8123", "readytime=" + DEADLINE_MS,
				"serverArrivalListener=" + Hears.class.getName());
		DaemonClient client = new DaemonClientService(file.getPath()).getClient();
		registered.add(client);

		assertTrue(client.isReady(0));
		assertEquals(8123, client.getMine().port);
		await("the listener hears its own arrival", () -> ports(heard).contains(8123));
	}

	/**
	 * With no accessAccount, lookups are expected to return an empty list and registerToDaemon to
	 * return 0.
	 */
	@Test
	public void withoutAccountLookupsAreEmptyAndRegisteringGivesZero() throws Exception {
		DaemonClient client = new DaemonClientService(settings("accessKey=key", "regSvPort=1").getPath()).getClient();
		assertTrue(client.getServiceByName("any").isEmpty());
		assertEquals(0, client.registerToDaemon());
	}

	/**
	 * Two providers sit in group 10 and one in group 20. Asking from group 30, which has none,
	 * returns all three; asking from group 10 returns only ports 1 and 2. Asking from group 20
	 * returns only port 3, with its addresses turned back into dotted text per ISP.
	 */
	@Test
	public void findsProvidersOfTheGroupFirstThenAll() throws Exception {
		String name = unique("svc");
		provider(name, 10, both(1));
		provider(name, 10, both(2));
		provider(name, 20, both(3));
		DaemonClient consumer = new DaemonClient(config(unique("consumer"), 0));

		// Waiting for all three first ensures every provider has been read before the per-group
		// answers are checked.
		await("all three arrive", () -> consumer.getServiceByName(name, 30).size() == 3);
		assertEquals(ports(1, 2), ports(consumer.getServiceByName(name, 10)));
		assertEquals(ports(1, 2), ports(consumer.getServiceByNameFilter(name, 10)));
		DaemonServerInfo third = consumer.getServiceByName(name, 20).get(0);
		assertEquals("1.0.0.3", third.ipList.get(ISPType.CTL));
		assertEquals("2.0.0.3", third.ipList.get(ISPType.CNC));
	}

	/**
	 * The consumer is in group 30 and announces only a CNC address. Of the two providers of name,
	 * only the group-20 one with a CNC address is chosen. Asking from group 10, the same-group
	 * provider wins despite its ISP. The only provider of other has no CNC address but is still
	 * returned.
	 */
	@Test
	public void outsideTheGroupPrefersTheOwnIspThenAll() throws Exception {
		String name = unique("isp");
		String other = unique("other");
		provider(name, 10, new S2SEntData().writeTcpPort(1).writeIp(ISPType.CTL, 1L));
		provider(name, 20, new S2SEntData().writeTcpPort(2).writeIp(ISPType.CNC, 2L));
		provider(other, 20, new S2SEntData().writeTcpPort(3).writeIp(ISPType.CTL, 3L));
		S2SClient consumer = provider(unique("consumer"), 30, new S2SEntData().writeIp(ISPType.CNC, 4L));

		// found may be null before the first registry read, hence the null check.
		await("the own ISP is known and chosen", () -> {
			List<S2SMeta> found = consumer.getOptimizedServices(name, 30);
			return found != null && found.size() == 1 && found.get(0).getGroupId() == 20;
		});
		assertEquals(10, consumer.getOptimizedServices(name, 10).get(0).getGroupId());
		assertEquals(1, consumer.getOptimizedServices(other, 30).size());
	}

	@Test
	public void subscriptionDeliversOnlyMatchingServices() throws Exception {
		String wanted = unique("wanted");
		String other = unique("other");
		provider(wanted, 0, both(1));
		provider(other, 0, both(2));
		DaemonClient consumer = new DaemonClient(config(unique("consumer"), 0));
		// The subscription limits what the session passes on, so other is never delivered even
		// though it is registered.
		consumer.subscribe(Arrays.asList(new SubFilter(wanted, 0, MetaType.ENT)));

		await("the wanted service arrives", () -> consumer.getServiceByNameFromAllGroup(wanted) != null);
		// A name that was never received gives null here, not an empty list.
		assertNull(consumer.getServiceByNameFromAllGroup(other));
	}

	@Test
	public void listenersHearOnlyTheirServiceAndItsRemoval() throws Exception {
		String name = unique("watched");
		String other = unique("other");
		DaemonClient leaving = new DaemonClient(config(name, 7001));
		leaving.registerToDaemon();
		provider(other, 0, both(2));
		DaemonClient consumer = new DaemonClient(config(unique("consumer"), 0));
		List<DaemonServerInfo> events = new CopyOnWriteArrayList<DaemonServerInfo>();
		// Both listeners get this test's own name and list. One event with port 7001 therefore
		// means other's arrival was not recorded.
		consumer.addServerArrivalListener(new Hears(name, events));
		consumer.addServerRemoveListener(new Hears(name, events));

		await("both arrive", () -> consumer.getServiceByNameFromAllGroup(name) != null
				&& consumer.getServiceByNameFromAllGroup(other) != null);
		assertEquals(1, events.size());
		assertEquals(7001, events.get(0).port);

		// Deleting the entry makes the next poll report it with status 1. The removal listener
		// records that as the second event, and lookups by name then come back empty.
		leaving.delMine();
		await("the removal is heard", () -> events.size() == 2);
		assertEquals(1, events.get(1).status);
		assertTrue(consumer.getServiceByName(name).isEmpty());
	}

	@Test
	public void readyTaskWritesTheServerListIntoAFile() throws Exception {
		String name = unique("ready");
		provider(name, 0, new S2SEntData().writeTcpPort(8080).writeIp(ISPType.CTL, IpUtils.ipToLong("1.2.3.4")));
		File file = settings("a=1", "srv=old");
		DaemonClient consumer = new DaemonClient(config(unique("consumer"), 0));
		// The task is expected to write the provider's ip:port under key srv, replacing srv=old
		// and keeping a=1.
		DefaultDaemonClientReady task = new DefaultDaemonClientReady("127.0.0.1", file.getPath(), name, "srv");
		consumer.addDaemonClientReady(task);

		await("the task finishes", () -> task.isFinish(consumer));
		assertEquals(Arrays.asList("a=1", "srv=1.2.3.4:8080"), Files.readAllLines(file.toPath()));
	}

	@Test
	public void customDataAdapterDecodesItsService() throws Exception {
		String name = unique("text");
		S2SClient provider = new S2SClient(null);
		provider.initialize(name, "key", MetaType.TEXTPLAIN);
		provider.setMine("port=4321".getBytes("UTF-8"));
		providers.add(provider);
		DaemonClient consumer = new DaemonClient(config(unique("consumer"), 0));
		// The TEXTPLAIN payload "port=4321" is decoded by the adapter registered for this name.
		// The adapter never sets type, so the TEXTPLAIN type asserted below must come from the
		// client.
		consumer.addDataAdapter(name, meta -> {
			DaemonServerInfo info = new DaemonServerInfo();
			info.port = Integer.parseInt(new String(meta.getData(), "UTF-8").substring("port=".length()));
			return info;
		});

		await("the service arrives", () -> consumer.getServiceByNameFromAllGroup(name) != null);
		DaemonServerInfo info = consumer.getServiceByNameFromAllGroup(name).get(0);
		assertEquals(4321, info.port);
		assertEquals(MetaType.TEXTPLAIN, info.type);
	}

	@Test
	public void exampleInAnotherJvmIsFoundAndLeavesWhenStopped() throws Exception {
		String name = unique("example");
		File file = settings("accessAccount=" + name, "accessKey=key", "regSvPort=7777", "readytime=" + DEADLINE_MS);
		File output = folder.newFile();
		// Starts Example in a separate JVM with the same class path and registry folder, so it is
		// found across processes. Its output goes to a file so the registered line can be checked.
		Process example = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Ds2s.registry.dir=" + System.getProperty("s2s.registry.dir"),
				Example.class.getName(), file.getPath())
				.redirectErrorStream(true).redirectOutput(output).start();
		try {
			DaemonClient consumer = new DaemonClient(config(unique("consumer"), 0));
			await("the example has registered", () -> ports(consumer.getServiceByName(name)).contains(7777)
					&& new String(read(output)).contains("registered: "));
			// destroy asks for a normal stop, under which the example's shutdown hook is expected
			// to remove its entry, so lookups must become empty.
			example.destroy();
			assertTrue(example.waitFor(DEADLINE_MS, TimeUnit.MILLISECONDS));
			await("the example is gone", () -> consumer.getServiceByName(name).isEmpty());
		} finally {
			// Runs even when an await fails, so no JVM is left running.
			example.destroyForcibly();
		}
	}

	/**
	 * Wraps the checked exception so the read can be used inside a BooleanSupplier lambda.
	 */
	private static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
