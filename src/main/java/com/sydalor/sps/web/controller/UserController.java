/*
 * Handles login, logout and password change on top of a shared token cache and a per-IP login
 * lockout. Login checks the client IP's lock and authenticates through the inherited delegator. It
 * then removes the account's earlier sessions and binds a fresh token to new session data through
 * the request context. Logout drops the context's token from the cache. Password change validates
 * the form, re-authenticates, then delegates the update, and each successful step stores an event
 * message carrying the client IP.
 */
package com.sydalor.sps.web.controller;

import com.sydalor.sps.Constants;
import com.sydalor.sps.message.MessageHelper;
import com.sydalor.sps.model.User;
import com.sydalor.sps.utils.AccessLock;
import com.sydalor.sps.utils.Context;
import com.sydalor.sps.utils.SpsUtils;
import com.sydalor.sps.web.form.ChangePassword;
import com.sydalor.sps.web.form.LoginBody;
import com.sydalor.sps.web.mvc.ApiAccessCounter;
import com.sydalor.sps.web.mvc.SpsTokenManager;
import com.sydalor.sps.web.mvc.UserTokenData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "UserController", description = "User related API: login, logout, password")
@RestController
public class UserController extends ControllerSupport {
	
	private static final Logger log = LoggerFactory.getLogger(UserController.class);

    @Autowired
    private SpsTokenManager spsTokenManager;
	
	@Autowired
	private ApiAccessCounter apiAccessCounter;
    
    @Operation(summary = "Login and generate token")
    @PostMapping("/api/user/login")
    public Object doLogin(@RequestBody LoginBody form) {
    	Context ctx = Context.getContext();
    	String ip = (String)ctx.get("ip");
    	
    	String account = form.getAccount();
    	// One lock object serves every request; failures are recorded per IP and cleared on
    	// success.
    	AccessLock lock = apiAccessCounter.getAccessLock();
    	// A locked IP is refused before the credentials are checked, so even a correct password is
    	// rejected while the lock holds.
    	if (lock.isLocked(ip)) {
    		MessageHelper.store(1, "message.loginlocked.title", "message.loginlocked.detail",
    				new String[] {"ip", ip, "retries", String.valueOf(lock.getMaxRetries())});
    		return fail(getText("error.login.locked", null, lock.getMaxRetries(), lock.getLockTime()));
    	}
    	
    	// A blank account skips both authentication and the failure count and ends at the generic
    	// error below.
    	if (StringUtils.isNotBlank(account)) {
        	if (StringUtils.isNotBlank(form.getPassword())) {
        		if (delegator.authenticate(account, form.getPassword())) {
        			
        			lock.clear(ip);
        			
        			// An expired password still reports success, but returns false as data and
        			// creates no token or session.
        			if (SpsUtils.isPasswordExpired()) {        				
        				String msg = getText("error.password.expired");
        				return result(Constants.SUCCESS, msg, false);
        			}
        			
        			Map<String, Object> result = new HashMap<String, Object>();
        			User user = delegator.getUser(account);
        			
        			Map<String, String> userInfo = new LinkedHashMap<String, String>();
        			userInfo.put("account", user.getAccount());
        			userInfo.put("name", user.getName());
        			result.put("user", userInfo);
        			
        			// Earlier sessions of this account are removed first, so the new login
        			// replaces them.
        			UserTokenData data = spsTokenManager.getDataByAccount(account);        			
        			String msg = getText("message.operation_success");
        			if (data != null) {
        				//User logged in already
        				spsTokenManager.kickout(account);
        			}
        			
        			// The token must be in the context before getBindData, which looks it up
        			// there; otherwise getBindData returns null and the field writes below fail.
        			// getBindData also creates the cache entry, so the token becomes known to the
        			// cache only here.
        			String token = spsTokenManager.createToken(ip);
        			ctx.set("token", token);
        			data = spsTokenManager.getBindData();
        			data.account = form.getAccount();
        			data.ip = ip;
        			// A non-zero time marks the entry as filled; the sweep in SpsTokenManager
        			// removes entries whose time is zero or older than the token lifetime.
        			data.time = System.currentTimeMillis();
        			result.put("token", token);
        			
        			MessageHelper.store(1, "message.loginok.title", "message.loginok.detail", 
        					new String[] {"ip", ip});
        			return result(Constants.SUCCESS, msg, result);
        		}
            }
    		// Reached for a blank password or failed authentication; each such attempt counts
    		// against the IP.
    		lock.tryLock(ip);
    		MessageHelper.store(1, "message.loginerror.title", "message.loginerror.detail", 
    				new String[] {"ip", ip, "account", StringUtils.trimToEmpty(account)});
    	}
    	return fail(getText("error.login.message"));
    }
    
    @Operation(summary = "Logout and expire token")
    @GetMapping("/api/user/logout")
    public Object doLogout() {
    	// Removes the token found in the request context; with none there nothing is removed, yet
    	// the response is still success.
    	spsTokenManager.expireToken();
    	String ip = (String)Context.getContext().get("ip");
    	MessageHelper.store(2, "message.logout.title", "message.logout.detail", new String[] {"ip", ip});
    	return ok(Boolean.TRUE);
    }
    
    @Operation(summary = "Change user password when logged in")
    @RequestMapping(path = "/api/user/changepassword", method = RequestMethod.PATCH)
    public Object doChangePassword(@RequestBody ChangePassword form) {
    	// Checks run in order: missing fields, identical passwords, the password policy, and only
    	// then the old password against the store.
    	if (form == null || StringUtils.isBlank(form.getAccount()) ||
    			StringUtils.isBlank(form.getOldPassword()) || StringUtils.isBlank(form.getNewPassword())) {
    		return fail(getText("error.param_invalid"));
    	}

    	if(form.getNewPassword().equals(form.getOldPassword())) {
			return fail(getText("error.password.same"));
		}

		if (!SpsUtils.isPasswordValid(form.getNewPassword())) {
			return fail(getText("error.password.tips"));
		}

		if (!delegator.authenticate(form.getAccount(), form.getOldPassword())) {
    		return fail(getText("error.password.old"));
    	}

		// The response data is this result, so a failed change still returns through ok with
		// false; the event message is stored only on success.
		boolean ok = delegator.changePassword(form.getAccount(), form.getNewPassword());
		String ip = (String)Context.getContext().get("ip");
		if (ok) {
			MessageHelper.store(3, "message.modifypassword.title", "message.modifypassword.detail", new String[] {"ip", ip});
		}
    	return ok(ok);
    }
}
