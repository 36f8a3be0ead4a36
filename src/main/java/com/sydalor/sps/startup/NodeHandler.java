/*
 * Receives the messages of a node connection; Callback receives the result of one request.
 */
package com.sydalor.sps.startup;

import com.alibaba.fastjson.JSONObject;

public interface NodeHandler {

	void handle(String event, JSONObject data);

	interface Callback {
		void onDone(Object result);
	}
}
