/*
 * The user store over the program's settings: user.<account>.name and user.<account>.password.
 * A changed password is saved into var/sps.properties together with password.time, the time of
 * the change.
 */
package com.sydalor.sps;

import com.sydalor.sps.model.User;
import com.sydalor.sps.utils.SpsUtils;

import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class Delegator {

	public boolean authenticate(String account, String password) {
		String stored = SpsUtils.getSetting("user." + account + ".password");
		return stored != null && Objects.equals(stored, password);
	}

	public User getUser(String account) {
		String name = SpsUtils.getSetting("user." + account + ".name");
		if (name == null) {
			return null;
		}
		User user = new User();
		user.setAccount(account);
		user.setName(name);
		return user;
	}

	public synchronized boolean changePassword(String account, String newPassword) {
		if (getUser(account) == null) {
			return false;
		}
		return SpsUtils.saveSetting("user." + account + ".password", newPassword,
				"password.time", String.valueOf(System.currentTimeMillis()));
	}
}
