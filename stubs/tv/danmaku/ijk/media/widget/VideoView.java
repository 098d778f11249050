/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.widget.VideoView (its player
 * engine is native ffmpeg, not served for this host). A plain FrameLayout that
 * holds an IjkMediaPlayer stand-in, itself handing on to
 * android.media.MediaPlayer; it draws no picture (no Surface). Only the calls
 * that VideoPlayer and MusicPlayer make, all on the UI thread.
 */
package tv.danmaku.ijk.media.widget;

import java.io.IOException;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoView extends FrameLayout {

	private IjkMediaPlayer mPlayer;
	private boolean mPrepared;
	// start() that comes before the player is prepared is done once it is.
	private boolean mStartWhenPrepared;

	private int mUsePlayer;
	private String mUserAgent;
	private MediaController mMediaController;
	private IMediaPlayer.OnPreparedListener mOnPreparedListener;
	private IMediaPlayer.OnCompletionListener mOnCompletionListener;
	private IMediaPlayer.OnErrorListener mOnErrorListener;
	private IMediaPlayer.OnInfoListener mOnInfoListener;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Which decoder the real player uses. The stand-in has only MediaPlayer
	 * and keeps the choice.
	 */
	public void setUsePlayer(int player) {
		mUsePlayer = player;
	}

	/**
	 * The HTTP user agent of the real player. Kept; MediaPlayer sends its own.
	 */
	public void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}

	public void setMediaController(MediaController controller) {
		mMediaController = controller;
	}

	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
		if (mPlayer != null)
			mPlayer.setOnCompletionListener(l);
	}

	public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
		if (mPlayer != null)
			mPlayer.setOnErrorListener(l);
	}

	public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
		mOnInfoListener = l;
		if (mPlayer != null)
			mPlayer.setOnInfoListener(l);
	}

	/**
	 * Opens the URI and prepares it in the background. A source that can't
	 * be opened goes to the error listener.
	 */
	public void setVideoURI(Uri uri) {
		release();
		mPlayer = new IjkMediaPlayer();
		mPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(IMediaPlayer mp) {
				mPrepared = true;
				if (mOnPreparedListener != null)
					mOnPreparedListener.onPrepared(mp);
				if (mStartWhenPrepared) {
					start();
				}
			}
		});
		mPlayer.setOnCompletionListener(mOnCompletionListener);
		mPlayer.setOnErrorListener(mOnErrorListener);
		mPlayer.setOnInfoListener(mOnInfoListener);
		try {
			mPlayer.setDataSource(getContext(), uri);
			mPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			if (mOnErrorListener != null)
				mOnErrorListener.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN,
						MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	public void start() {
		mStartWhenPrepared = true;
		if (mPlayer != null && mPrepared)
			mPlayer.start();
	}

	public void pause() {
		mStartWhenPrepared = false;
		if (mPlayer != null && mPrepared && mPlayer.isPlaying())
			mPlayer.pause();
	}

	/**
	 * A seek before the player is prepared is dropped and not kept for later, as ijkplayer's
	 * VideoView does.
	 */
	public void seekTo(long msec) {
		if (mPlayer != null && mPrepared)
			mPlayer.seekTo(msec);
	}

	/**
	 * Stops and lets the player go; a new setVideoURI makes another.
	 */
	public void stopPlayback() {
		if (mPlayer != null && mPrepared)
			mPlayer.stop();
		release();
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPrepared = false;
		mStartWhenPrepared = false;
	}

	public boolean canSeekForward() {
		return mPlayer != null && mPrepared;
	}

	public boolean canSeekBackward() {
		return mPlayer != null && mPrepared;
	}

	public int getCurrentPosition() {
		if (mPlayer != null && mPrepared)
			return (int) mPlayer.getCurrentPosition();
		return 0;
	}

	public boolean isPlaying() {
		return mPlayer != null && mPrepared && mPlayer.isPlaying();
	}
}
