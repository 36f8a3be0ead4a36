/*
 * Encodes strings sent between the console and the service as Base64 of their UTF-8 bytes.
 */
package com.sydalor.sps.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class MqttUtils {

	public static String encodeStr(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodeStr(String value) {
		return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}
}
