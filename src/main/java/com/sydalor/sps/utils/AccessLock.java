/*
 * Per-IP login lockout: each failure is counted, and once the count reaches maxRetries the IP is
 * locked for lockTime minutes. An expired lock is dropped together with its count.
 */
package com.sydalor.sps.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccessLock {

	private final int maxRetries;
	private final int lockTime;
	private final Map<String, Integer> failures = new ConcurrentHashMap<String, Integer>();
	private final Map<String, Long> lockedUntil = new ConcurrentHashMap<String, Long>();

	public AccessLock(int maxRetries, int lockTime) {
		this.maxRetries = maxRetries;
		this.lockTime = lockTime;
	}

	public void tryLock(String ip) {
		int count = failures.merge(ip, 1, Integer::sum);
		if (count >= maxRetries) {
			lockedUntil.put(ip, System.currentTimeMillis() + lockTime * 60 * 1000L);
		}
	}

	public boolean isLocked(String ip) {
		Long until = lockedUntil.get(ip);
		if (until == null) {
			return false;
		}
		if (until <= System.currentTimeMillis()) {
			clear(ip);
			return false;
		}
		return true;
	}

	public void clear(String ip) {
		failures.remove(ip);
		lockedUntil.remove(ip);
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public int getLockTime() {
		return lockTime;
	}
}
