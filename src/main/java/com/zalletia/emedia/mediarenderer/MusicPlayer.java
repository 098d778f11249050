/*
 * A VideoView subclass used for audio; reset stops playback through stopPlayback.
 */
package com.zalletia.emedia.mediarenderer;

import android.content.Context;

import tv.danmaku.ijk.media.widget.VideoView;

/**
 * AudioPlayer's player: ijkplayer's VideoView, kept off the screen, so only its sound plays.
 */
public class MusicPlayer extends VideoView {

	public MusicPlayer(Context context) {
		super(context);
	}

	public void reset() {
		stopPlayback();
	}
}
