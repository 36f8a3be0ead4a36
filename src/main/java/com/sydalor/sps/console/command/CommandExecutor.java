/*
 * Runs an interactive console that lets an operator change the admin password or the web service
 * port by sending a request to a running SPS service and waiting for its reply. The constructor
 * silences System.out and System.err, so every prompt goes through the saved original stream.
 * start connects through the parent node, then interact waits for the connection, shows a menu,
 * checks the input and passes each change to sendRequest. sendRequest runs an AsyncOperation on
 * the thread pool, which sends the message and blocks until the reply callback onDone records the
 * outcome. The process exits after one successful change.
 */
package com.sydalor.sps.console.command;

import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.SPS;
import com.sydalor.sps.startup.ClientNode;
import com.sydalor.sps.startup.NodeHandler;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.NetUtils;
import com.sydalor.sps.utils.SpsUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

public class CommandExecutor extends ClientNode {
	/**
	 * Each sendRequest occupies one pool thread while it waits for a reply.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool(SpsUtils.getThreadFactory());
	/**
	 * Discards every byte written to it; it is installed as standard output and error so other
	 * output cannot mix with the prompts.
	 */
	private static final PrintStream noOut = new PrintStream(new OutputStream() {
		@Override
		public void write(int b) throws IOException {
		}
	});
	/**
	 * Captured during field initialization, before the constructor redirects System.out, so it
	 * still refers to the real console.
	 */
	private final PrintStream originOut = System.out;
	private PrintWriter logger;

	public CommandExecutor() {
		super("interact");
		// From here on, anything printed through System.out or System.err, such as stack traces,
		// is discarded; only showOnConsole reaches the user.
		System.setOut(noOut);
		System.setErr(noOut);
	}

	@Override
	public void start() {
		super.start();
		interact();
	}

	public void interact() {
		// Allows about three seconds (three one-second sleeps) for the connection before
		// ensureSpsService exits if it is still down.
		for (int i = 0; i < 3; i++) {
			if (isConnected()) {
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}

		ensureSpsService();
		int menu = 0;
		boolean done = false;
		// Input that does not parse, a null line at end of input, or a number other than 1 or 2
		// leaves menu unchanged and redraws the menu.
		while (true) {
			if (menu == 1 || menu == 2) {
				break;
			}
			showOnConsole("SPS background management console, please select command to continue[1,2]:", true);
			showOnConsole("  [1] Change administrator's password(account: admin)", true);
			showOnConsole(String.format("  [2] Change port of web service(current port: %d)\n",
					SpsUtils.getServicePort()), true);
			showOnConsole("Your choice: ", false);
			try {
				menu = Integer.parseInt(readLine().trim());
			} catch (Exception e) {
			}
		}

		if (menu == 1) {
			showOnConsole("You are changing administrator's password", true);
			while (!done) {
				String password = null;
				// Blank entries, including null from readPassword, prompt again.
				while (StringUtils.isBlank(password)) {
					showOnConsole("New password: ", false);
					password = readPassword();
				}
				String confirmPasswd = null;
				while (StringUtils.isBlank(confirmPasswd)) {
					showOnConsole("Confirm password: ", false);
					confirmPasswd = readPassword();
				}

				if (!Objects.equals(password, confirmPasswd)) {
					showOnConsole("Confirm password does not match", true);
				} else {
					// False also comes from a timeout or an exception inside sendRequest.
					if (sendRequest("password", password)) {
						done = true;
						showOnConsole("Password was changed, click any key to exit.", true);
					} else {
						showOnConsole("Password complexity does not meet", true);
					}
				}
			}
		} else {
			showOnConsole("You are changing port of web service", true);
			while (!done) {
				showOnConsole("Input a number for new port: ", false);
				String line = StringUtils.trimToNull(readLine());
				try {
					// validatedPort throws with a readable message, which the catch below prints
					// before prompting again.
					int port = validatedPort(line);
					if (sendRequest("port", port)) {
						done = true;
						showOnConsole(String.format(
								"Web service port of SPS was changed to %d, and it will take effect at next run. Click any key to exit.\n",
								port), false);
					} else {
						showOnConsole("Operation was failed, please check the new port if it is occupied", true);
					}
				} catch (Exception e) {
					showOnConsole(e.getMessage(), true);
				}
			}
		}
		// Waits for Enter before shutting down.
		readLine();
		stop();
		if (logger != null) {
			try {
				logger.flush();
				logger.close();
			} catch (Exception e) {
			}
		}
		System.exit(0);
	}

	private void showOnConsole(String msg, boolean newLine) {
		if (newLine) {
			originOut.println(msg);
		} else {
			originOut.print(msg);
		}
	}

	private void ensureSpsService() {
		if (!isConnected()) {
			showOnConsole("SPS service is required to run command, please check if it is accessiable", true);
			System.exit(0);
		}
	}

	/**
	 * With a console the typed password is not echoed; without one, a new Scanner reads a visible
	 * line.
	 */
	private String readPassword() {
		if (System.console() != null) {
			char[] chars = System.console().readPassword();
			return chars != null ? new String(chars) : null;
		} else {
			Scanner scanner = new Scanner(System.in);
			return scanner.nextLine();
		}
	}

	/**
	 * Blocks the caller for at most 20 seconds; a timeout, an interruption or any exception
	 * returns false.
	 */
	private boolean sendRequest(String type, Object value) {
		ensureSpsService();
		AsyncOperation callback = new AsyncOperation(type, value);
		Future<Boolean> result = executor.submit(callback);
		try {
			return result.get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			result.cancel(true);
			return false;
		}
	}

	public String readLine() {
		String line = null;
		BufferedReader reader = null;
		// Restores whichever stream was installed before the read, even if the read fails; at end
		// of input the result is null.
		PrintStream systemOut = System.out;
		try {
			System.setOut(noOut);
			reader = new BufferedReader(new InputStreamReader(System.in));
			line = reader.readLine();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.setOut(systemOut);
		}
		return line;
	}

	/**
	 * Only digit strings of a port from 1 to 65535 pass; null or empty fails isNumeric, "00" or
	 * "70000" fails the range, and "99999999999" fails the int parse. A parsed value such as 8080
	 * is still rejected when NetUtils reports it open.
	 */
	public int validatedPort(String value) {
		if (!StringUtils.isNumeric(value) || "0".equals(value)) {
			throw new RuntimeException("Invalid number");
		}
		int port = 0;
		try {
			port = Integer.parseInt(value);
			if (port < 1 || port > 65535) {
				throw new IllegalArgumentException(value);
			}
		} catch (Exception e) {
			throw new RuntimeException("Invalid number");
		}
		if (NetUtils.isPortOpen(port)) {
			throw new RuntimeException(String.format("Port %d is occupied", port));
		}
		return port;
	}

	public void handle(String event, JSONObject data) {
		if ("password".equals(event) || "port".equals(event)) {
			String error = data.getString("error");
			if (StringUtils.isNotBlank(error)) {
			}
		}
	}

	protected void onStateChange() {
		if (!isConnected()) {
			showOnConsole("Connection was lost", true);
		}
	}

	@Override
	protected void printLog(String msg) {
		// When debug is set, the log file is opened once in append mode under the user home and
		// then reused; write errors are ignored.
		if (debug) {
			try {
				if (logger == null) {
					logger = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
							new FileOutputStream(new File(SPS.getUserHome(), "command.log"), true),
							StandardCharsets.UTF_8)));
				}
				logger.println(msg);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Turns the reply callback into a blocking result: call sends the request and waits, and
	 * onDone stores the outcome and signals.
	 */
	class AsyncOperation implements NodeHandler.Callback, Callable<Boolean> {
		private final Lock lock = new ReentrantLock();
		private final Condition mComplete = lock.newCondition();
		private String type;
		private Object data;
		private Boolean ok;

		public AsyncOperation(String type, Object data) {
			this.type = type;
			this.data = data;
		}

		/**
		 * A null result counts as failure; a non-null result must be a Boolean.
		 */
		public void onDone(Object result) {
			lock.lock();
			try {
				if (result != null) {
					ok = (Boolean) result;
				} else {
					ok = false;
				}
				mComplete.signal();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public Boolean call() throws Exception {
			lock.lock();
			try {
				Object val = data;
				// The password is encoded before sending; if encoding fails, the unencoded string
				// is sent.
				if ("password".equals(type)) {
					try {
						val = MqttUtils.encodeStr((String) data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				send(type, this, "data", val);
				// onDone cannot set ok until await releases the lock, so the signal is not lost;
				// the loop also covers spurious wakeups.
				while (ok == null) {
					mComplete.await();
				}
				return ok;
			} catch (Exception e) {
				return false;
			} finally {
				lock.unlock();
			}
		}
	}
}
