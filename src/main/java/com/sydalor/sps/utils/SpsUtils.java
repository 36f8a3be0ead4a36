/*
 * Shared helpers: daemon threads, number parsing, the program's settings and the password rules.
 * The settings are the defaults of sps.properties on the classpath with the changes saved in
 * var/sps.properties under the work base read over them.
 */
package com.sydalor.sps.utils;

import com.sydalor.sps.SPS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpsUtils {

	private static final Logger log = LoggerFactory.getLogger(SpsUtils.class);
	public final static String CONFIG_FILE = "sps.properties";

	public static ThreadFactory getThreadFactory() {
		return runnable -> {
			Thread thread = Executors.defaultThreadFactory().newThread(runnable);
			thread.setDaemon(true);
			return thread;
		};
	}

	public static int convertInt(String value, int fallback) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	private static File getUserFile() {
		return new File(SPS.getWorkBase(), "var/" + CONFIG_FILE);
	}

	private static void loadUserFile(Properties props) throws IOException {
		File userFile = getUserFile();
		if (userFile.exists()) {
			try (InputStream input = new FileInputStream(userFile)) {
				props.load(input);
			}
		}
	}

	public static Properties getSettings() {
		Properties props = new Properties();
		try (InputStream input = SpsUtils.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
			props.load(input);
			loadUserFile(props);
		} catch (Exception e) {
			log.error("Failed to load " + CONFIG_FILE, e);
		}
		return props;
	}

	public static String getSetting(String key) {
		return getSettings().getProperty(key);
	}

	/**
	 * Saves a changed key, and the further key/value pairs of more, into var/sps.properties in one
	 * write, keeping the other changes stored there.
	 */
	public static synchronized boolean saveSetting(String key, String value, String... more) {
		File userFile = getUserFile();
		Properties props = new Properties();
		try {
			loadUserFile(props);
			props.setProperty(key, value);
			for (int i = 0; i + 1 < more.length; i += 2) {
				props.setProperty(more[i], more[i + 1]);
			}
			userFile.getParentFile().mkdirs();
			try (OutputStream output = new FileOutputStream(userFile)) {
				props.store(output, "Changed settings of SPS");
			}
			return true;
		} catch (IOException e) {
			log.error("Failed to save " + userFile.getPath(), e);
			return false;
		}
	}

	public static int getServicePort() {
		return convertInt(getSetting("server.port"), 8443);
	}

	/**
	 * At least 8 characters with at least one letter and one digit.
	 */
	public static boolean isPasswordValid(String password) {
		return password != null && password.length() >= 8 && password.matches(".*[A-Za-z].*")
				&& password.matches(".*[0-9].*");
	}

	/**
	 * True when password.expire.days is above zero and password.time, the epoch milliseconds of
	 * the last password change, lies more than that many days ago.
	 */
	public static boolean isPasswordExpired() {
		Properties props = getSettings();
		int days = convertInt(props.getProperty("password.expire.days"), 0);
		long time = 0;
		try {
			time = Long.parseLong(props.getProperty("password.time", "0").trim());
		} catch (NumberFormatException e) {
		}
		return days > 0 && time > 0 && time + TimeUnit.DAYS.toMillis(days) < System.currentTimeMillis();
	}
}
