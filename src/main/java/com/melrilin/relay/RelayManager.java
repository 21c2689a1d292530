/*
 * Builds one Relay thread per configured session when first requested, then starts or closes them
 * all together. Sessions come from Config as strings parsed by RelayInfo.parse, and stop closes
 * each relay's listening socket and its open connection pairs.
 */
package com.melrilin.relay;

import com.melrilin.relay.bo.RelayInfo;
import com.melrilin.relay.config.Config;
import com.melrilin.relay.core.Relay;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class RelayManager {
	public static RelayManager instance = null;
	public static RelayManager getInstance() {
		if(instance == null) {
			instance = new RelayManager();
		}
		return instance;
	}

	private static final Logger logger = Logger.getLogger(RelayManager.class);
	
	private final List<Relay> mThreads = new LinkedList<Relay>();

	/**
	 * A session that fails to parse ends the loop, so relays built from earlier sessions stay in
	 * the list and later ones are skipped; an empty or absent session list leaves it empty.
	 */
	public RelayManager() {
		try {
			Config cfg = Config.getInstance();
			String[] relaySessions = cfg.getRelaySessions();
			if(relaySessions != null && relaySessions.length > 0) {
				logger.info("Relay session total: " + relaySessions.length);
				for(int i = 0; i < relaySessions.length; i++) {
					logger.info("Relay Session " + (i+1) + ": " + relaySessions[i]);
		
					RelayInfo ri = RelayInfo.parse(relaySessions[i]);
					mThreads.add(new Relay(ri));
				}
			} else {
				logger.error("You have to config param: relay.sessions ");
			}
		} catch(IllegalArgumentException e) {
			logger.error("Relay parameters is incorrect. Please check and start again.", e);
		}
	}
	
	public void start() {
		logger.info("Starting relay...");
		for(Thread t: mThreads) {
			t.start();
		}
		logger.info("Start relay successfully.");
	}
	
	public void stop() {
		logger.info("Stopping relay...");
		for(Relay t: mThreads) {
			t.close();
		}
		logger.info("Stop relay successfully.");
	}

}
