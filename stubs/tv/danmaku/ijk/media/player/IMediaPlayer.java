/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IMediaPlayer (a native
 * ffmpeg player engine that is not served for this host). Only the listeners
 * and calls that the app's players use; IjkMediaPlayer implements it on top
 * of android.media.MediaPlayer.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

	interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp);
	}

	interface OnCompletionListener {
		void onCompletion(IMediaPlayer mp);
	}

	interface OnErrorListener {
		boolean onError(IMediaPlayer mp, int what, int extra);
	}

	interface OnInfoListener {
		boolean onInfo(IMediaPlayer mp, int what, int extra);
	}

	interface OnSeekCompleteListener {
		void onSeekComplete(IMediaPlayer mp);
	}

	interface OnBufferingUpdateListener {
		void onBufferingUpdate(IMediaPlayer mp, int percent);
	}

	long getDuration();

	long getCurrentPosition();

	/**
	 * Unlike ijkplayer's interface, it leaves out the prepared, completion, error and info
	 * setters, which only IjkMediaPlayer has.
	 */
	void setOnSeekCompleteListener(OnSeekCompleteListener listener);

	void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
}
