/*
 * A media item type whose title and class getters both return null.
 */
package com.zalletia.emedia;

public class MediaItem {
	public String getTitle() {
		return null;
	}

	public String getClazz() {
		return null;
	}
}
