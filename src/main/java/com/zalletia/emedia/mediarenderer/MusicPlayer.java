package com.zalletia.emedia.mediarenderer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * AudioPlayer's player: one IjkMediaPlayer for each URI. start() before the URI is prepared starts
 * it once it is.
 */
public class MusicPlayer {
	private Context mContext;
	private IjkMediaPlayer mPlayer;
	private boolean isPrepared;
	private boolean startOnPrepared;
	private IMediaPlayer.OnPreparedListener mOnPreparedListener;
	private IMediaPlayer.OnCompletionListener mOnCompletionListener;
	private IMediaPlayer.OnErrorListener mOnErrorListener;

	public MusicPlayer(Context context) {
		mContext = context;
	}

	public void setVideoURI(Uri uri) {
		reset();
		mPlayer = new IjkMediaPlayer();
		mPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(IMediaPlayer mp) {
				isPrepared = true;
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(mp);
				}
				if (startOnPrepared) {
					start();
				}
			}
		});
		mPlayer.setOnCompletionListener(mOnCompletionListener);
		mPlayer.setOnErrorListener(mOnErrorListener);
		try {
			mPlayer.setDataSource(mContext, uri);
			mPlayer.prepareAsync();
		} catch (IOException e) {
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}

	public void start() {
		startOnPrepared = true;
		if (isPrepared) {
			mPlayer.start();
		}
	}

	public void pause() {
		startOnPrepared = false;
		if (isPrepared) {
			mPlayer.pause();
		}
	}

	public void seekTo(int ms) {
		if (isPrepared) {
			mPlayer.seekTo(ms);
		}
	}

	public int getCurrentPosition() {
		return isPrepared ? (int) mPlayer.getCurrentPosition() : 0;
	}

	public boolean canSeekForward() {
		return isPrepared;
	}

	public boolean canSeekBackward() {
		return isPrepared;
	}

	/**
	 * Stops the URI's player and lets it go; a new URI makes a new one.
	 */
	public void stopPlayback() {
		if (mPlayer != null) {
			if (isPrepared) {
				mPlayer.stop();
			}
			mPlayer.release();
			mPlayer = null;
		}
		isPrepared = false;
		startOnPrepared = false;
	}

	public void reset() {
		stopPlayback();
	}

	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
		if (mPlayer != null) {
			mPlayer.setOnCompletionListener(l);
		}
	}

	public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
		if (mPlayer != null) {
			mPlayer.setOnErrorListener(l);
		}
	}
}
