/*
 * Request body of the login API.
 */
package com.sydalor.sps.web.form;

import lombok.Data;

@Data
public class LoginBody {

	private String account;
	private String password;
}
