/*
 * Keeps the server-side session table, mapping random UUID tokens to their session data.
 * Request-scoped methods find the current token in the context. A background task started in the
 * constructor drops stale entries every 30 seconds after a 60-second delay. The constructor also
 * records itself in a static field so invalidateAll can clear every session from static code.
 */
package com.sydalor.sps.web.mvc;

import com.sydalor.sps.message.MessageHelper;
import com.sydalor.sps.utils.Context;
import com.sydalor.sps.utils.SpsUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SpsTokenManager {
	
	private final Map<String, UserTokenData> CACHE;
	private static SpsTokenManager instance;
	@Value("${token.expire.time:20}")
	private String tokenExpireTime;
	private final ScheduledExecutorService sweeper;
	
	public SpsTokenManager() {
		CACHE = Collections.synchronizedMap(new HashMap<String, UserTokenData>());
		instance = this;
		sweeper = Executors.newScheduledThreadPool(1, SpsUtils.getThreadFactory());
		sweeper.scheduleAtFixedRate(
				new Runnable() {
					@Override
					public void run() {
						Thread.currentThread().setName(SpsTokenManager.class.getSimpleName());
						long time = System.currentTimeMillis();
						long lifecycle = getLifeCycle();
						
						synchronized (CACHE) {
						Iterator<UserTokenData> it = CACHE.values().iterator();
						while (it.hasNext()) {
							UserTokenData data = it.next();
							// An entry with time zero was never filled and is removed silently; a
							// filled one expires once its time plus the lifetime is in the past,
							// and a timeout message is stored.
							if (data.time == 0 || data.time + lifecycle < time) {
								if (data.time > 0) {
									int minutes = getLifeCycle() / (60 * 1000);
									MessageHelper.store(2, "message.sessiontimeout.title", "message.sessiontimeout.detail", 
											new String[] {"time", String.valueOf(minutes)});
								}
								it.remove();
							}
						}
						}
					}
		}, 60, 30, TimeUnit.SECONDS);
	}
	
	@PreDestroy
	public void destroy() {
		sweeper.shutdownNow();
	}
	
	/**
	 * The ip is not used, and the token is not cached until getBindData runs with it in the
	 * context.
	 */
	public String createToken(String ip) {
	    return UUID.randomUUID().toString();
	}
	
	public void expireToken() {
		String token = (String)Context.getContext().get("token");
		if (token != null) {
			CACHE.remove(token);
		}
	}
	
	/**
	 * Creates an empty entry on first use, so any context token gets a cache entry; unfilled
	 * entries are dropped by the next sweep.
	 */
	public UserTokenData getBindData() {
		String token = (String)Context.getContext().get("token");
		if (token == null) {
			return null;
		}
		
		UserTokenData result = CACHE.get(token);
		if (result == null) {
			result = new UserTokenData();
			CACHE.put(token, result);
		}
		return result;
	}
	
	public UserTokenData getDataByAccount(String account) {
		synchronized (CACHE) {
		Iterator<UserTokenData> it = CACHE.values().iterator();
		while (it.hasNext()) {
			UserTokenData data = it.next();
			// Objects.equals also matches a null account against entries whose account is still
			// unset; only the first match is returned.
			if (Objects.equals(account, data.account)) {
				return data;
			}
		}
		}
		return null;
	}
	
	public void kickout(String account) {		
		synchronized (CACHE) {
		Iterator<UserTokenData> it = CACHE.values().iterator();
		while (it.hasNext()) {
			UserTokenData data = it.next();
			if (Objects.equals(account, data.account)) {
				it.remove();
			}
		}
		}
	}
	
	public static void invalidateAll() {
		if (instance != null) {
			instance.CACHE.clear();
		}
	}

	/**
	 * The default of 20 minutes gives 20 * 60 * 1000 = 1,200,000 ms.
	 */
	private int getLifeCycle() {
		int minutes = SpsUtils.convertInt(tokenExpireTime, 20);
		return minutes * 60 * 1000;
	}
}
