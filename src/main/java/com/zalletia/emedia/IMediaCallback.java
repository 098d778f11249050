/*
 * Lets the renderer drive playback using text values: seek times, mode, position, duration and
 * type are passed as strings, and open starts a new item with its title and album art URI.
 */
package com.zalletia.emedia;

/**
 * What the renderer asks of the media shown: MediaCallback takes the calls and hands them to the
 * player bound through setBinder.
 */
public interface IMediaCallback {
	public void pause();

	public void play();

	public void seek(String times);

	public void stop();

	public void setPlayMode(String mode);

	public String getPosition();

	public String getDuration();

	public String getType();

	public void open(String path, String title, String albumArtURI);
}
