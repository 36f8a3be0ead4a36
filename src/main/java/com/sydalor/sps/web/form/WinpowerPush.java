/*
 * Request body pairing a power source device with shutdown settings; Lombok generates accessors
 * and the Schema annotations describe it in the OpenAPI docs.
 */
package com.sydalor.sps.web.form;

import com.sydalor.sps.model.Device;
import com.sydalor.sps.model.ShutdownSettings;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(description = "The setting request from Winpower")
public class WinpowerPush {
	
	@Schema(description = "The power source for sps")
	private Device powerSource;
	@Schema(description = "The shutdown settings for sps")
	private ShutdownSettings shutdownSettings;
}
