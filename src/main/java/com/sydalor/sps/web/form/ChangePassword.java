/*
 * Request body of the password change API.
 */
package com.sydalor.sps.web.form;

import lombok.Data;

@Data
public class ChangePassword {

	private String account;
	private String oldPassword;
	private String newPassword;
}
