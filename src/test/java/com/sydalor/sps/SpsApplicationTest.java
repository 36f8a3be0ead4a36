/*
 * The jobs of the service as the program joins them: the user API through the request
 * interceptor, the static-file filter, and the console talking to the service's node.
 */
package com.sydalor.sps;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.sydalor.sps.utils.SpsUtils;
import com.sydalor.sps.web.mvc.SpsTokenManager;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest(properties = {"login.max.retries=3", "api.max.access=30"})
@AutoConfigureMockMvc
class SpsApplicationTest {

	static final File base;

	static {
		try {
			base = Files.createTempDirectory("sps").toFile();
			FileUtils.writeStringToFile(new File(base, "var/sps.properties"), "node.port=" + freePort()
					+ "\nuser.tester.name=Tester\nuser.tester.password=tester\n", StandardCharsets.UTF_8);
			System.setProperty("work.base", base.getPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Autowired
	MockMvc mvc;
	@Autowired
	Delegator delegator;
	@Autowired
	SpsTokenManager spsTokenManager;

	ResultActions login(String ip, String account, String password) throws Exception {
		return mvc.perform(post("/api/user/login").with(r -> { r.setRemoteAddr(ip); return r; })
				.contentType(MediaType.APPLICATION_JSON)
				.content("{\"account\":\"" + account + "\",\"password\":\"" + password + "\"}"));
	}

	String messages() throws Exception {
		return FileUtils.readFileToString(new File(base, "var/messages.log"), StandardCharsets.UTF_8);
	}

	@Test
	void loginReplacesTheEarlierSessionAndLogoutEndsIt() throws Exception {
		login("10.0.0.1", "admin", "admin").andExpect(jsonPath("$.code").value(0))
				.andExpect(jsonPath("$.data.user.name").value("Administrator"));
		String token = login("10.0.0.1", "admin", "admin").andReturn().getResponse().getContentAsString()
				.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
		assertThat(spsTokenManager.getDataByAccount("admin").ip).isEqualTo("10.0.0.1");
		mvc.perform(get("/api/user/logout").header("token", token)).andExpect(jsonPath("$.data").value(true));
		assertThat(spsTokenManager.getDataByAccount("admin")).isNull();
		mvc.perform(get("/api/user/logout")).andExpect(jsonPath("$.code").value(0));
		assertThat(messages()).contains("User logged in from 10.0.0.1", "User logged out from 127.0.0.1");
	}

	@Test
	void failedLoginsLockTheIpUntilASuccessClearsThem() throws Exception {
		String ip = "10.0.0.2";
		for (int i = 0; i < 3; i++) {
			login(ip, "", "x").andExpect(jsonPath("$.msg").value("Invalid account or password"));
		}
		login(ip, "admin", "wrong").andExpect(jsonPath("$.code").value(1));
		login(ip, "admin", "").andExpect(jsonPath("$.code").value(1));
		login(ip, "admin", "admin").andExpect(jsonPath("$.code").value(0));
		for (int i = 0; i < 3; i++) {
			login(ip, "admin", "wrong");
		}
		login(ip, "admin", "admin").andExpect(jsonPath("$.msg")
				.value("Too many failed logins: after 3 retries the login is locked for 30 minutes"));
		assertThat(messages()).contains("Login of account admin from 10.0.0.2 failed",
				"Login from 10.0.0.2 is locked after 3 failed retries");
	}

	@Test
	void anExpiredPasswordLogsInWithoutASession() throws Exception {
		SpsUtils.saveSetting("password.time", "1");
		try {
			login("10.0.0.3", "admin", "admin").andExpect(jsonPath("$.code").value(0))
					.andExpect(jsonPath("$.data").value(false));
		} finally {
			SpsUtils.saveSetting("password.time", String.valueOf(System.currentTimeMillis()));
		}
	}

	ResultActions changePassword(String oldPassword, String newPassword) throws Exception {
		return mvc.perform(patch("/api/user/changepassword").contentType(MediaType.APPLICATION_JSON)
				.content("{\"account\":\"tester\",\"oldPassword\":\"" + oldPassword + "\",\"newPassword\":\""
						+ newPassword + "\"}"));
	}

	@Test
	void passwordChangeChecksTheFormThenChangesIt() throws Exception {
		changePassword("", "Secret123").andExpect(jsonPath("$.msg").value("Invalid parameters"));
		changePassword("tester", "tester").andExpect(jsonPath("$.msg").value("The new password must differ from the old one"));
		changePassword("tester", "secret").andExpect(jsonPath("$.msg")
				.value("The password needs at least 8 characters with letters and digits"));
		changePassword("wrong", "Secret123").andExpect(jsonPath("$.msg").value("The old password is wrong"));
		changePassword("tester", "Secret123").andExpect(jsonPath("$.data").value(true));
		login("10.0.0.4", "tester", "tester").andExpect(jsonPath("$.code").value(1));
		login("10.0.0.4", "tester", "Secret123").andExpect(jsonPath("$.code").value(0));
		assertThat(messages()).contains("Password was changed from 127.0.0.1");
	}

	@Test
	void callsOverTheLimitOfAPathAreRefused() throws Exception {
		for (int i = 0; i < 30; i++) {
			mvc.perform(get("/api/limited")).andExpect(status().isNotFound());
		}
		mvc.perform(get("/api/limited")).andExpect(status().isTooManyRequests());
	}

	@Test
	void staticFilesGetTheirContentType() throws Exception {
		mvc.perform(get("/static/app.js")).andExpect(content().contentType("application/javascript"));
		mvc.perform(get("/assets/app.json")).andExpect(content().contentType("application/json"));
		mvc.perform(get("/static/app.css")).andExpect(content().contentType("text/css"));
		mvc.perform(get("/assets/logo.png")).andExpect(content().contentType("text/html;charset=UTF-8"));
	}

	/**
	 * The console as a child process from the given work base; each line is typed only once its
	 * prompt shows, since the console opens a new reader for each line.
	 */
	static class Console implements AutoCloseable {
		final Process process;
		final StringBuffer output = new StringBuffer();
		int seen;

		Console(File workBase) throws Exception {
			process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-Dwork.base=" + workBase.getPath(), "-cp", System.getProperty("java.class.path"),
					SPS.class.getName(), "command").redirectErrorStream(true).start();
			Thread reader = new Thread(() -> {
				try {
					process.getInputStream().transferTo(new OutputStream() {
						@Override
						public void write(int b) {
							output.append((char) b);
						}
					});
				} catch (Exception e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		Console expect(String text) throws Exception {
			long end = System.currentTimeMillis() + 20000;
			int at;
			while ((at = output.indexOf(text, seen)) < 0) {
				assertThat(System.currentTimeMillis()).as(output.toString()).isLessThan(end);
				Thread.sleep(50);
			}
			seen = at + text.length();
			return this;
		}

		Console type(Object line) throws Exception {
			process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
			process.getOutputStream().flush();
			return this;
		}

		@Override
		public void close() throws Exception {
			assertThat(process.waitFor(20, TimeUnit.SECONDS)).as(output.toString()).isTrue();
		}
	}

	@Test
	void theConsoleChangesTheAdminPassword() throws Exception {
		try (Console console = new Console(base)) {
			console.expect("Your choice: ").type(7).expect("Your choice: ").type(1)
					.expect("New password: ").type("Console99").expect("Confirm password: ").type("Console98")
					.expect("Confirm password does not match")
					.expect("New password: ").type("weak").expect("Confirm password: ").type("weak")
					.expect("Password complexity does not meet")
					.expect("New password: ").type("Console99").expect("Confirm password: ").type("Console99")
					.expect("Password was changed").type("");
		}
		try {
			assertThat(delegator.authenticate("admin", "Console99")).isTrue();
		} finally {
			delegator.changePassword("admin", "admin");
		}
	}

	@Test
	void theConsoleChangesTheWebPort() throws Exception {
		int port = freePort();
		try (Console console = new Console(base); ServerSocket taken = new ServerSocket(0)) {
			console.expect("Your choice: ").type(2).expect("new port: ").type("abc").expect("Invalid number")
					.expect("new port: ").type(taken.getLocalPort())
					.expect("Port " + taken.getLocalPort() + " is occupied")
					.expect("new port: ").type(port).expect("was changed to " + port).type("");
		}
		assertThat(SpsUtils.getServicePort()).isEqualTo(port);
	}

	@Test
	void theConsoleNeedsTheService() throws Exception {
		File elsewhere = Files.createTempDirectory("sps").toFile();
		FileUtils.writeStringToFile(new File(elsewhere, "var/sps.properties"), "node.port=" + freePort(),
				StandardCharsets.UTF_8);
		try (Console console = new Console(elsewhere)) {
			console.expect("SPS service is required");
		}
	}
}
