/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer (a native
 * ffmpeg player engine that is not served for this host). It plays nothing by
 * itself: every call is handed on to an android.media.MediaPlayer, and that
 * player's events reach the IMediaPlayer listeners with this object as the
 * player. Only what DlnaServer, VideoView and MusicPlayer call is here.
 */
package tv.danmaku.ijk.media.player;

import java.io.IOException;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public class IjkMediaPlayer implements IMediaPlayer {

	private static String sLibraryPath;

	private final MediaPlayer mPlayer = new MediaPlayer();
	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;
	private OnSeekCompleteListener mOnSeekCompleteListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;

	/**
	 * The real player loads its native libraries from this folder. The
	 * stand-in loads none and only keeps the path.
	 */
	public static void setLoadlibraryPath(String path) {
		sLibraryPath = path;
	}

	public IjkMediaPlayer() {
		Bridge bridge = new Bridge();
		mPlayer.setOnPreparedListener(bridge);
		mPlayer.setOnCompletionListener(bridge);
		mPlayer.setOnErrorListener(bridge);
		mPlayer.setOnInfoListener(bridge);
		mPlayer.setOnSeekCompleteListener(bridge);
		mPlayer.setOnBufferingUpdateListener(bridge);
	}

	public void setDataSource(Context context, Uri uri) throws IOException {
		mPlayer.setDataSource(context, uri);
	}

	public void prepareAsync() {
		mPlayer.prepareAsync();
	}

	public void start() {
		mPlayer.start();
	}

	public void pause() {
		mPlayer.pause();
	}

	/**
	 * msec is narrowed to int because MediaPlayer.seekTo takes an int, so values above
	 * Integer.MAX_VALUE wrap; ijkplayer's own seekTo keeps the long.
	 */
	public void seekTo(long msec) {
		mPlayer.seekTo((int) msec);
	}

	public void stop() {
		mPlayer.stop();
	}

	public void release() {
		mPlayer.release();
	}

	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	@Override
	public long getDuration() {
		return mPlayer.getDuration();
	}

	@Override
	public long getCurrentPosition() {
		return mPlayer.getCurrentPosition();
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	/**
	 * Hands the MediaPlayer's events on to the IMediaPlayer listeners.
	 */
	private class Bridge implements MediaPlayer.OnPreparedListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
			MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener,
			MediaPlayer.OnBufferingUpdateListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			if (mOnPreparedListener != null)
				mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mOnCompletionListener != null)
				mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// false lets MediaPlayer go on to the completion listener, as it
			// does when nobody handles the error.
			return mOnErrorListener != null
					&& mOnErrorListener.onError(IjkMediaPlayer.this, what, extra);
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			return mOnInfoListener != null
					&& mOnInfoListener.onInfo(IjkMediaPlayer.this, what, extra);
		}

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			if (mOnSeekCompleteListener != null)
				mOnSeekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (mOnBufferingUpdateListener != null)
				mOnBufferingUpdateListener.onBufferingUpdate(IjkMediaPlayer.this, percent);
		}
	}
}
