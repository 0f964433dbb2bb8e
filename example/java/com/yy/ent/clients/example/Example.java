package com.yy.ent.clients.example;

import com.yy.ent.clients.daemon.DaemonClient;
import com.yy.ent.clients.daemon.DaemonClientService;
import com.yy.ent.clients.daemon.DaemonServerInfo;
import com.yy.ent.clients.daemon.listener.ServerArrivalListener;
import com.yy.ent.clients.daemon.listener.ServerRemoveListener;

/**
 * Starts a service from a settings file, prints its own registration and what it finds for each
 * further name, then stays registered until stopped; Ctrl-C leaves through the shutdown hook.
 * Arrivals and removals of the first name are printed by the listeners that the settings name.
 * Usage: Example SETTINGS [NAME...]
 */
public class Example {
	static volatile String watched = "";

	public static void main(String[] args) throws Exception {
		if (args.length > 1) {
			watched = args[1];
		}
		DaemonClient client = new DaemonClientService(args[0]).getClient();
		System.out.println("registered: " + client.getMine());
		for (int i = 1; i < args.length; i++) {
			System.out.println("found " + args[i] + ": " + client.getServiceByName(args[i]));
		}
		Thread.sleep(Long.MAX_VALUE);
	}

	public static class Arrival implements ServerArrivalListener {
		public String listenSv() {
			return watched;
		}

		public void handleEvent(DaemonServerInfo sinfo, DaemonClient client) {
			System.out.println("arrived: " + sinfo);
		}
	}

	public static class Removal implements ServerRemoveListener {
		public String listenSv() {
			return watched;
		}

		public void handleEvent(DaemonServerInfo sinfo, DaemonClient client) {
			System.out.println("removed: " + sinfo);
		}
	}
}
