/*
 * Lombok @Data bean carrying a bundle name plus an old and a new key.
 */
package com.sydalor.sps.web.form;

import lombok.Data;

@Data
public class I18nRenaming {

	private String bundle;
	private String oldkey;
	private String newkey;
}
