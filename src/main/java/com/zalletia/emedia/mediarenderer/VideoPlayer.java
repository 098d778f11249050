/*
 * Plays a video URI in a fullscreen Activity built on the ijk VideoView and gives a remote
 * controller transport control through IMediaCallback. Remote play, pause, seek and stop are run
 * on the UI thread with runOnUiThread. Player callbacks feed mHandler, where messages 3 and 4 hide
 * or show the buffering spinner, 0 applies a deferred seek and 5 samples the playback position.
 * duration and position are volatile caches read by getDuration and getPosition. Completion,
 * errors, onPause and stop all end in finish(), which notifies the server callback and unbinds
 * this player.
 */
package com.zalletia.emedia.mediarenderer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.zalletia.appupdate.ParseSettingXmlService;
import com.zalletia.emedia.AppContext;
import com.zalletia.emedia.IMediaCallback;
import com.zalletia.emedia.R;
import com.zalletia.emedia.UPnP;
import com.zalletia.belnenex.server.utils.CPUHelper;
import com.zalletia.belnenex.server.utils.myLog;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.MediaController;
import tv.danmaku.ijk.media.widget.VideoView;

public class VideoPlayer extends Activity implements IMediaPlayer.OnErrorListener,
		IMediaPlayer.OnCompletionListener, IMediaPlayer.OnPreparedListener,
		IMediaPlayer.OnSeekCompleteListener,
		IMediaPlayer.OnBufferingUpdateListener, IMediaCallback {

	private VideoView mVideoView;
	/**
	 * A value of -1 means no saved position. onResume seeks to any other value and then resets it.
	 */
	private int mPositionWhenPaused = -1;
	private MediaController mMediaController;
	private Uri mUri;
	private ProgressBar mProgressBar;
	/**
	 * Holds the target in milliseconds from the last seek. onPrepared applies it again through
	 * message 0 when it is above zero.
	 */
	private int preSeek;
	private volatile int duration = 0;
	private volatile int position = 0;
	private int statusCode;
	private volatile boolean isFinish;
	private AppContext mApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUri = getIntent().getData();
		statusCode = 0;
		mApp = (AppContext) getApplication();
		if (mApp.getCallback() != null) {
			mApp.getCallback().setBinder(this);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.videoplayer);
		preSeek = 0;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mVideoView = (VideoView) findViewById(R.id.video_view);
		ParseSettingXmlService parseSettingXmlService=ParseSettingXmlService.getInstance("/system/ecloud/eeshare_settings.xml");
		int playerCodec=parseSettingXmlService.getPlayerCodec();
		// An .m3u8 stream forces player codec 2 unless CPUHelper reports an MStar CPU. Otherwise
		// the codec from the settings file is used.
		if (mUri.toString().endsWith(".m3u8") && !(CPUHelper.isMStar())) {
			playerCodec=2;
		}
		mVideoView.setUsePlayer(playerCodec);
		mVideoView
				.setUserAgent("AppleCoreMedia/1.0.0.7B367 (iPad; U; CPU OS 4_3_3 like Mac OS X)!");
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mProgressBar.setVisibility(View.VISIBLE);
		// Buffering start shows the spinner (message 4) and buffering end hides it (message 3).
		mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(IMediaPlayer mp, int what, int extra) {
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					mHandler.sendEmptyMessage(4);
				} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					mHandler.sendEmptyMessage(3);
				}

				return true;
			}
		});

		mMediaController = new MediaController(this);
		mVideoView.setMediaController(mMediaController);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setVideoURI(mUri);

	}

	@Override
	public void onStart() {
		mVideoView.start();

		super.onStart();
	}

	@Override
	public void onPause() {

		try {
			// Any exception from stopping is ignored, so super.onPause and finish still run.
			mVideoView.stopPlayback();

		} catch (Exception e) {
		}
		super.onPause();
		finish();
	}

	@Override
	public void onResume() {
		if (mPositionWhenPaused >= 0) {
			mVideoView.seekTo(mPositionWhenPaused);
			mPositionWhenPaused = -1;
		}
		super.onResume();
	}

	@Override
	public boolean onError(IMediaPlayer player, int what, int extra) {
		statusCode = -1;
		finish();
		// Returning true marks the error as handled.
		return true;
	}

	@Override
	public void onCompletion(IMediaPlayer mp) {
		statusCode = -3;
		finish();
	}

	@Override
	public void finish() {
		// Hides the spinner through the handler before the activity closes.
		mHandler.sendEmptyMessage(3);
		statusCode = -3;
		isFinish = true;
		if (mApp.getServerCallback() != null) {
			mApp.getServerCallback().stop();
		}
		if (mApp.getCallback() != null) {
			mApp.getCallback().setBinder(null);
		}
		super.finish();

	}

	public interface VideoViewCallback {
		public void onStartBuffer();

		public void onStopBuffer();
	}

	@Override
	public void pause() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					mVideoView.pause();
				} catch (Exception e) {

				}
				if (mApp.getServerCallback() != null) {
					mApp.getServerCallback().pause();
				}

			}
		});
	}

	@Override
	public void play() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					mVideoView.start();
				} catch (Exception e) {

				}
				if (mApp.getServerCallback() != null) {
					mApp.getServerCallback().play();
				}

			}
		});
	}

	@Override
	public void seek(final String times) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Seconds from the time string are scaled to milliseconds, so 90 becomes 90000.
				// preSeek keeps the target so a seek that arrives before preparation is applied in
				// onPrepared. seekTo is called only when the view reports it can seek in either
				// direction.
				int pos = UPnP.fromTimeString(times) * 1000;
				preSeek = pos;
				try {
					if (mVideoView.canSeekForward()
							|| mVideoView.canSeekBackward())
						mVideoView.seekTo(pos);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	@Override
	public void stop() {
		 myLog.e(Log.getStackTraceString(new Throwable()));
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					mVideoView.stopPlayback();
					finish();
				} catch (Exception e) {

				}

			}
		});
	}

	@Override
	public void setPlayMode(String mode) {

	}

	@Override
	public String getPosition() {
		// The refresh is posted and runs later on the handler's thread. The value returned here is
		// the position stored by an earlier sample.
		mHandler.sendEmptyMessage(5);
		return UPnP.toTimeString(position / 1000);
	}

	@Override
	public String getDuration() {
		return UPnP.toTimeString(duration / 1000);
	}

	@Override
	public String getType() {
		return "video";
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mVideoView.seekTo(preSeek);
				break;
			case 3:
				mProgressBar.setVisibility(View.GONE);
				break;
			case 4:
				mProgressBar.setVisibility(View.VISIBLE);
				break;
			case 5:
				
				try{
					position = (int)mVideoView.getCurrentPosition();
				}catch(Exception e){
					position = 0;
				}
				
				break;
			}
		}
	};

	@Override
	public void onPrepared(IMediaPlayer mp) {

		// Duration is cached in milliseconds, reported to the server callback, and divided by 1000
		// in getDuration.
		duration = (int) mp.getDuration();
		mHandler.sendEmptyMessage(3);
		// The seek-complete and buffering listeners are attached only once the player is prepared.
		mp.setOnSeekCompleteListener(this);
		mp.setOnBufferingUpdateListener(this);
		if (mApp.getServerCallback() != null) {
			mApp.getServerCallback().durationChanged(duration);
		}
		if (preSeek > 0) {
			mHandler.sendEmptyMessage(0);
		}

	}

	@Override
	public void onSeekComplete(IMediaPlayer mp) {
		try {
			// Restarts playback if the seek left the player stopped, so a remote seek also resumes
			// the video.
			if (!mVideoView.isPlaying()) {
				mVideoView.start();
			}
		} catch (Exception e) {

		}

	}

	@Override
	public void onBufferingUpdate(IMediaPlayer mp, int percent) {
		// A full buffer hides the spinner even if MEDIA_INFO_BUFFERING_END never arrives.
		if (percent == 100) {
			mHandler.sendEmptyMessage(3);
		}
	}

	@Override
	public void open(String path, String title, String cachaPath) {
		
	}

}
