/*
 * Reads a properties file, copies its keys into a DaemonConfig and builds a DaemonClient from that
 * config. It then attaches the arrival and removal listeners whose class names the settings give,
 * registers, and waits up to readytime for confirmation. Integer settings go through
 * ConfigUtil.getIntValue, which the tests show returns 0 for a missing, negative or non-numeric
 * value, so an absent readytime is passed on as 0. Whether or not confirmation comes, the outcome
 * only picks the log line, and the client is returned either way.
 */
package com.yy.ent.clients.daemon;

import com.yy.ent.clients.daemon.listener.ServerArrivalListener;
import com.yy.ent.clients.daemon.listener.ServerRemoveListener;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a DaemonClient from a settings file with the keys that DaemonConfig names, adds the
 * listeners it names, registers and waits up to readytime ms for the confirmation.
 */
public class DaemonService {

	private static Logger logger = LoggerFactory.getLogger(DaemonService.class);

	public static DaemonClient init(String cfgPath) throws Exception {
		Properties props = ConfigUtil.readProperties(cfgPath);
		DaemonConfig config = new DaemonConfig();
		config.setDaemonHost(props.getProperty(DaemonConfig.DAEMON_HOST));
		config.setDaemonPort(ConfigUtil.getIntValue(props, DaemonConfig.DAEMON_PORT));
		config.setAccessAccount(props.getProperty(DaemonConfig.ACCESS_NAME));
		config.setAccessKey(props.getProperty(DaemonConfig.ACCESS_KEY));
		config.setRegSvPort(ConfigUtil.getIntValue(props, DaemonConfig.REG_SV_PORT));
		config.setServerArrivalListener(props.getProperty(DaemonConfig.SERVER_ARRIVAL_LISTENER));
		config.setServerRemoveListener(props.getProperty(DaemonConfig.SERVER_REMOVE_LISTENER));
		config.setGroupId(ConfigUtil.getIntValue(props, DaemonConfig.GROUP_ID));
		config.setReadyTime(ConfigUtil.getIntValue(props, DaemonConfig.READY_TIME));

		DaemonClient client = new DaemonClient(config);
		// Listeners are attached before registering. A blank or absent class name adds none, and a
		// class that does not implement the expected interface fails the cast and ends init with a
		// ClassCastException.
		if (StringUtils.isNotBlank(config.getServerArrivalListener())) {
			client.addServerArrivalListener((ServerArrivalListener) newInstance(config.getServerArrivalListener()));
		}
		if (StringUtils.isNotBlank(config.getServerRemoveListener())) {
			client.addServerRemoveListener((ServerRemoveListener) newInstance(config.getServerRemoveListener()));
		}
		client.registerToDaemon();
		if (client.isReady(config.getReadyTime())) {
			logger.info("daemon client registration confirmed");
		} else {
			logger.warn("daemon client registration not confirmed within " + config.getReadyTime() + " ms");
		}
		return client;
	}

	/**
	 * Trims the name, loads the class and calls its no-argument constructor. A missing class, a
	 * class with no such constructor, or a constructor that throws all propagate out of init.
	 */
	private static Object newInstance(String className) throws Exception {
		return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
	}
}
