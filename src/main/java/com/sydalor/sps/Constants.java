/*
 * Result codes of the API answers.
 */
package com.sydalor.sps;

public class Constants {

	public static final int SUCCESS = 0;
	public static final int FAIL = 1;
}
