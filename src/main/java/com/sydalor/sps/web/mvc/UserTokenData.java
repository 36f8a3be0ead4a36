/*
 * Mutable session record per token: client IP, account and login time.
 */
package com.sydalor.sps.web.mvc;

public class UserTokenData {

	public String ip;
	public String account;
	/**
	 * Epoch milliseconds; zero means the entry was never filled, and the sweep removes it.
	 */
	public long time;
}
