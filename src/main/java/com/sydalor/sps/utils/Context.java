/*
 * Per-thread values of the request being handled, such as the client ip and the session token.
 */
package com.sydalor.sps.utils;

import java.util.HashMap;
import java.util.Map;

public class Context {

	private static final ThreadLocal<Context> CURRENT = ThreadLocal.withInitial(Context::new);
	private final Map<String, Object> values = new HashMap<String, Object>();

	public static Context getContext() {
		return CURRENT.get();
	}

	public static void clear() {
		CURRENT.remove();
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}
}
