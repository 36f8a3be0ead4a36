/*
 * The service side of the local node connection: while the service runs it listens on
 * 127.0.0.1:<node.port> and answers each JSON line of the console with {event, id, result, error}.
 * "password" changes the admin password to the decoded data; "port" saves the web service port,
 * which takes effect at the next start.
 */
package com.sydalor.sps.startup;

import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.Delegator;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.SpsUtils;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServerNode {

	private static final Logger log = LoggerFactory.getLogger(ServerNode.class);
	@Autowired
	private Delegator delegator;
	private ServerSocket server;

	@PostConstruct
	public void start() {
		int port = ClientNode.getNodePort();
		try {
			server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			log.info("Node listens on port " + port);
			newThread(this::accept);
		} catch (Exception e) {
			log.error("Failed to listen on node port " + port, e);
		}
	}

	@PreDestroy
	public void stop() {
		try {
			if (server != null) {
				server.close();
			}
		} catch (Exception e) {
		}
	}

	private void newThread(Runnable runnable) {
		Thread thread = SpsUtils.getThreadFactory().newThread(runnable);
		thread.setName(ServerNode.class.getSimpleName());
		thread.start();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				newThread(() -> serve(client));
			} catch (Exception e) {
				log.debug("Node stops accepting: " + e);
			}
		}
	}

	private void serve(Socket client) {
		try (client; BufferedReader reader = new BufferedReader(
				new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
			Writer writer = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
			String line;
			while ((line = reader.readLine()) != null) {
				JSONObject reply = answer(JSONObject.parseObject(line));
				writer.write(reply.toJSONString() + "\n");
				writer.flush();
			}
		} catch (Exception e) {
			log.debug("Node connection closed: " + e);
		}
	}

	private JSONObject answer(JSONObject request) {
		String event = request.getString("event");
		JSONObject reply = new JSONObject();
		reply.put("event", event);
		reply.put("id", request.get("id"));
		Object result = false;
		String error = null;
		if ("password".equals(event)) {
			String password = MqttUtils.decodeStr(request.getString("data"));
			if (SpsUtils.isPasswordValid(password)) {
				result = delegator.changePassword("admin", password);
			} else {
				error = "Password complexity does not meet";
			}
		} else if ("port".equals(event)) {
			result = SpsUtils.saveSetting("server.port", request.getString("data"));
		} else {
			error = "Unknown event: " + event;
		}
		reply.put("result", result);
		reply.put("error", error);
		return reply;
	}
}
