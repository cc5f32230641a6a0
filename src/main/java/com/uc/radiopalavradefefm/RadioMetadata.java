/*
 * Holds one stream address, set through setStreamUrl.
 */
package com.uc.radiopalavradefefm;

import java.net.URL;

public class RadioMetadata {

	private URL streamUrl;

	public void setStreamUrl(URL streamUrl) {
		this.streamUrl = streamUrl;
	}
}
