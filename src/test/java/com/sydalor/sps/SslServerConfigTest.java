/*
 * Saving and loading the user's HTTPS keystore settings, and the factory that serves them.
 */
package com.sydalor.sps;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sydalor.sps.web.mvc.SslServerConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Checks that an uploaded keystore is refused with a wrong password, stored under work.base/var
 * when accepted, and served by the property source factory only while that stored file exists,
 * with the classpath keystore served once it is deleted. The test points work.base at a fresh
 * temporary directory before any save.
 */
class SslServerConfigTest {

	/**
	 * Builds a new property source from the bundled config file on each call, so every check
	 * reflects whether the saved keystore currently exists.
	 */
	Object servedKeyStore() throws Exception {
		return new SslServerConfig.SslPropertySourceFactory().createPropertySource("sslserver",
				new EncodedResource(new ClassPathResource(SslServerConfig.CONFIG_FILE))).getProperty("server.ssl.key-store");
	}

	@Test
	void aSavedKeystoreIsServedWhileItExists() throws Exception {
		String workBase = System.getProperty("work.base");
		File base = Files.createTempDirectory("sps").toFile();
		new File(base, "var").mkdirs();
		System.setProperty("work.base", base.getPath());
		try {
			byte[] keystore = new ClassPathResource("sps.p12").getContentAsByteArray();
			MockMultipartFile upload = new MockMultipartFile("file", "server.p12", null, keystore);
			// A wrong password must raise SecurityException and, as the next assertion checks,
			// leave no server.properties behind.
			assertThatThrownBy(() -> SslServerConfig.saveUserSslSettings(upload, "wrong"))
					.isInstanceOf(SecurityException.class);
			assertThat(new File(base, "var/server.properties")).doesNotExist();

			SslServerConfig.saveUserSslSettings(upload, "spsdefault");
			File saved = new File(base, "var/https.p12");
			assertThat(saved).exists();
			assertThat(SslServerConfig.loadUserSslSettings().getProperty("server.ssl.key-store"))
					.isEqualTo(saved.getPath());
			// The factory serves the placeholder form, while loadUserSslSettings returns the
			// absolute path.
			assertThat(servedKeyStore()).isEqualTo("${work.base}/var/https.p12");

			saved.delete();
			assertThat(servedKeyStore()).isEqualTo("classpath:sps.p12");
		} finally {
			// The earlier work.base is put back only when one was set.
			if (workBase != null) {
				System.setProperty("work.base", workBase);
			}
		}
	}
}
