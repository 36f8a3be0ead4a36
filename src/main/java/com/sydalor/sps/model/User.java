/*
 * A user of the web service: login account and display name.
 */
package com.sydalor.sps.model;

import lombok.Data;

@Data
public class User {

	private String account;
	private String name;
}
