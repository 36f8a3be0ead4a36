/*
 * The start of the program: the web service, or with the first argument "command" the operator
 * console. The work base (system property work.base) defaults to the current folder.
 */
package com.sydalor.sps;

import com.sydalor.sps.console.command.CommandExecutor;
import com.sydalor.sps.utils.SpsUtils;

import java.io.File;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;

@SpringBootApplication
@ServletComponentScan
public class SPS {

	public static void main(String[] args) {
		if (System.getProperty("work.base") == null) {
			System.setProperty("work.base", new File("").getAbsolutePath());
		}
		new File(getWorkBase(), "var").mkdirs();
		if (args.length > 0 && "command".equals(args[0])) {
			new CommandExecutor().start();
			return;
		}
		if (System.getProperty("server.port") == null) {
			System.setProperty("server.port", String.valueOf(SpsUtils.getServicePort()));
		}
		SpringApplication.run(SPS.class, args);
	}

	public static String getWorkBase() {
		return System.getProperty("work.base");
	}

	public static String getUserHome() {
		return System.getProperty("user.home");
	}
}
