/*
 * Network checks of this machine.
 */
package com.sydalor.sps.utils;

import java.net.ServerSocket;

public class NetUtils {

	/**
	 * True when the port is already taken here, so that a server socket cannot bind it.
	 */
	public static boolean isPortOpen(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return false;
		} catch (Exception e) {
			return true;
		}
	}
}
