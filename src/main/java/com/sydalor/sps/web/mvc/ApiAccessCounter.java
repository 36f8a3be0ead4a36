/*
 * Limits calls per API path with a sliding one-minute window and hands out the shared login
 * lockout. Each path gets an array of recent call times kept oldest first, with zeros as free
 * slots.
 */
package com.sydalor.sps.web.mvc;

import com.sydalor.sps.utils.AccessLock;
import com.sydalor.sps.utils.SpsUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ApiAccessCounter {

	private final Map<String, long[]> mRecords;
	@Value("${api.max.access:10}")
	private String apiInvokeMax;
	@Value("${login.max.retries:5}")
	private String sMaxRetries;
	@Value("${login.lock.time:30}")
	private String sLockTime;
	private int maxHit = 0;
	private AccessLock lock;
	
	public ApiAccessCounter() {
		mRecords = Collections.synchronizedMap(new HashMap<String, long[]>());		
	}
	
	/**
	 * Returns true when the path already had the configured number of calls in the last minute;
	 * paths not starting with /api are never limited. Example with a limit of 3 and times
	 * [now-70s, now-10s, 0]: slot 0 has expired, so the array shifts to [now-10s, 0, 0]. The last
	 * slot is then free, so now is stored in slot 1 and false is returned.
	 */
	public synchronized boolean reachMax(String api) {
		if (StringUtils.isBlank(api) || !StringUtils.startsWith(api, "/api")) {
			return false;
		}
		
		if (maxHit == 0) {
			try {
				maxHit = Integer.parseInt(apiInvokeMax);
			}
			catch (Exception e) {
				maxHit = 10;
			}
		}
		long[] data = mRecords.get(api);
		if (data == null) {
			data = new long[maxHit];
			mRecords.put(api, data);
			Arrays.fill(data, 0);
		}
		
		long now = System.currentTimeMillis();
		long aMinuteAgo = now - 60000;
		
		//Free past records which occurred more than 1min ago
		int i = -1;
		for (int j = 0; j < maxHit; j++) {
			if (data[j] <= aMinuteAgo) {
				i = j;
			}				
			else {
				break;
			}
		}		
		if (i >= 0) {
			int j = i+1;
			for (int k = 0; k < maxHit; k++) {	
				data[k] = j < maxHit? data[j]: 0;
				j++;
			}
		}
		
		//Every slot already holds a call from the last minute
		if (data[maxHit-1] > 0) {
			return true;
		}
		for (int j = 0; j < maxHit; j++) {
			if (data[j] == 0) {
				data[j] = now;
				break;
			}
		}
		
		return false;
	}

	/**
	 * Created once on first call, passing 5 and 30 as the convertInt fallbacks for retries and
	 * lock time.
	 */
	public synchronized AccessLock getAccessLock() {
		if (lock == null) {
			lock = new AccessLock(
					SpsUtils.convertInt(sMaxRetries, 5), 
					SpsUtils.convertInt(sLockTime, 30));
		}
		return lock;
	}
}
