/*
 * Loads application settings once from a properties file resolved against the working directory
 * and exposes the connection limit and relay session strings.
 */
package com.melrilin.relay.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Config {
	private static String CONFIG_FILE = "../etc/app.properties";
	private static Config instance = null;
	
	public static Config getInstance() {
		if(instance == null) {
			instance = new Config();
		}
		return instance;
	}
	
	private static final Logger logger = Logger.getLogger(Config.class);
	
	// Config fields
	private int maxConnection = 1;
	private String[] relaySessions = null;
	
	/**
	 * Any read failure is only logged: a missing or non-integer relay.connection.max keeps the
	 * limit at 1, and a missing file or relay.sessions key leaves the sessions null. Sessions are
	 * split on ';', so "a:1:h:2;b:3:h:4" gives two.
	 */
	protected Config() {
		try {
			Properties prop = new Properties();
			try(InputStream in = new FileInputStream(CONFIG_FILE)) {
				prop.load(in);
			}
			
			try {
				maxConnection = Integer.parseInt(prop.getProperty("relay.connection.max"));
			} catch(Exception e) {
			}
			logger.info("maxConnection: " + maxConnection);

			String strSesions = prop.getProperty("relay.sessions");
			relaySessions = strSesions.split(";");
		} catch (Exception e) {
			logger.error("Error when read app config file: " + CONFIG_FILE, e);
		}
	}
	
	public int getMaxConnection() {
		return maxConnection;
	}
	
	/**
	 * <name>:<localPort>:<remoteAddr>:<remotePort>
	 */
	public String[] getRelaySessions() {
		return relaySessions;
	}
}
