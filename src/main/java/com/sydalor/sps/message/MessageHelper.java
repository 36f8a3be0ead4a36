/*
 * Stores event messages: the title and detail texts come from messages.properties, the detail's
 * ${name} placeholders are filled from name/value pairs, and each event is appended as one line
 * (time, level, title, detail) to var/messages.log under the work base and logged.
 */
package com.sydalor.sps.message;

import com.sydalor.sps.SPS;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHelper {

	private static final Logger log = LoggerFactory.getLogger(MessageHelper.class);
	private static final Properties texts = new Properties();

	static {
		try (InputStream input = MessageHelper.class.getClassLoader().getResourceAsStream("messages.properties")) {
			texts.load(new InputStreamReader(input, StandardCharsets.UTF_8));
		} catch (Exception e) {
			log.error("Failed to load messages.properties", e);
		}
	}

	/**
	 * params holds names and values in turn, such as {"ip", "127.0.0.1"}.
	 */
	public static synchronized void store(int level, String titleKey, String detailKey, String[] params) {
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; params != null && i + 1 < params.length; i += 2) {
			values.put(params[i], params[i + 1]);
		}
		String title = texts.getProperty(titleKey, titleKey);
		String detail = StrSubstitutor.replace(texts.getProperty(detailKey, detailKey), values);
		String line = String.format("%s\t%d\t%s\t%s", LocalDateTime.now(), level, title, detail);
		log.info(line);
		try {
			FileUtils.writeStringToFile(new File(SPS.getWorkBase(), "var/messages.log"), line + "\n",
					StandardCharsets.UTF_8, true);
		} catch (Exception e) {
			log.error("Failed to store message: " + line, e);
		}
	}
}
