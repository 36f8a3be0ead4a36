/*
 * The rules the user API rests on: the lockout's expiry, the rate limit's one-minute window and
 * the password policy.
 */
package com.sydalor.sps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalor.sps.utils.AccessLock;
import com.sydalor.sps.utils.SpsUtils;
import com.sydalor.sps.web.mvc.ApiAccessCounter;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RulesTest {

	@Test
	void anExpiredLockIsDropped() {
		AccessLock lock = new AccessLock(1, 0);
		lock.tryLock("10.0.0.1");
		assertFalse(lock.isLocked("10.0.0.1"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void theRateLimitFreesCallsOlderThanAMinute() throws Exception {
		ApiAccessCounter counter = new ApiAccessCounter();
		for (int i = 0; i < 10; i++) {
			assertFalse(counter.reachMax("/api/a"));
		}
		assertTrue(counter.reachMax("/api/a"));
		assertFalse(counter.reachMax("/static/a"));
		Field records = ApiAccessCounter.class.getDeclaredField("mRecords");
		records.setAccessible(true);
		long[] times = ((Map<String, long[]>) records.get(counter)).get("/api/a");
		times[0] = times[1] = System.currentTimeMillis() - 61000;
		assertFalse(counter.reachMax("/api/a"));
		assertFalse(counter.reachMax("/api/a"));
		assertTrue(counter.reachMax("/api/a"));
	}

	@Test
	void aPasswordNeedsEightCharactersWithLettersAndDigits() {
		assertTrue(SpsUtils.isPasswordValid("abcdefg1"));
		assertFalse(SpsUtils.isPasswordValid("abcdef1"));
		assertFalse(SpsUtils.isPasswordValid("abcdefgh"));
		assertFalse(SpsUtils.isPasswordValid("12345678"));
	}
}
