/*
 * Base of the API controllers: the user store, texts from messages.properties and the
 * {code, msg, data} answer.
 */
package com.sydalor.sps.web.controller;

import com.sydalor.sps.Constants;
import com.sydalor.sps.Delegator;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

public abstract class ControllerSupport {

	@Autowired
	protected Delegator delegator;
	@Autowired
	private MessageSource messageSource;

	protected String getText(String key) {
		return getText(key, key);
	}

	protected String getText(String key, String defaultText, Object... args) {
		return messageSource.getMessage(key, args, defaultText, Locale.getDefault());
	}

	protected Map<String, Object> result(int code, String msg, Object data) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("code", code);
		result.put("msg", msg);
		result.put("data", data);
		return result;
	}

	protected Map<String, Object> ok(Object data) {
		return result(Constants.SUCCESS, getText("message.operation_success"), data);
	}

	protected Map<String, Object> fail(String msg) {
		return result(Constants.FAIL, msg, null);
	}
}
