/*
 * Plays one audio track at a time as a landscape renderer, driven both by on-screen buttons and by
 * remote commands arriving through IMediaCallback. onCreate and the message sent by open() both
 * run init(), which rebuilds the MusicPlayer, restarts a one-second progress ticker thread and,
 * when an art URL is set, starts an album-art download thread. Background threads and remote calls
 * post numbered messages to mHandler, which does the view work on the main thread. Player events
 * are reported to the app's server callback, and completion, error or stop schedules the activity
 * to close after 4.5 seconds unless open() cancels it first.
 */
package com.zalletia.emedia.mediarenderer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.zalletia.emedia.AppContext;
import com.zalletia.emedia.IMediaCallback;
import com.zalletia.emedia.R;
import com.zalletia.emedia.UPnP;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnCompletionListener;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnErrorListener;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnPreparedListener;

public class AudioPlayer extends Activity
        implements OnErrorListener, OnCompletionListener, OnPreparedListener, OnClickListener, IMediaCallback {
    private static final boolean localWMA = false;
    private MusicPlayer mMusicPlayer;
    private AudioManager audioManager;
    private AppContext mApp;
    private Bitmap mBitmap;
    /**
     * -1 means there is no saved position to restore; onResume only seeks when this is 0 or more.
     */
    private int mPositionWhenPaused = -1;
    /**
     * Both are in milliseconds and are volatile so the remote getters read the latest value
     * written by the handler or the player callbacks.
     */
    private volatile int duration = 0;
    private volatile int position = 0;
    /**
     * Cleared while the user drags the progress bar so ticker updates do not move the thumb under
     * their finger.
     */
    private boolean needUpdateProgress = true;
    private ImageButton pauseBtn;
    private ImageButton playBtn;
    private ImageButton rewBtn;
    private ImageButton ffwdBtn;
    private ImageButton lastBtn;
    private ImageButton nextBtn;
    private TextView mtextview;
    private SeekBar seekBarVolume;
    private SeekBar seekBarmediacontroller;
    private TextView timeCurrent;
    private UpdateProgressRunnable updateProgressRunnable;
    private boolean goNext;
    private Uri mUri;
    private volatile boolean isFinish;
    /**
     * Values set in this class: 0 running, -1 error, -2 completed or next pressed, -3 finished, -4
     * previous pressed.
     */
    private int statusCode;
    private String musicName;
    private ImageView musicicon;
    /**
     * Art URL for the current track; loadImageTask compares against it after downloading to drop
     * art for a track that is no longer shown.
     */
    private String cacheURL;
    /**
     * Message codes: 0 progress tick, 2 duration label, 3 and 4 play and pause buttons, 5 switch
     * track, 6 and 10 close, 7 sample position, 8 mark stopped, 9 title, 11 album art, 12 rebuild
     * and start.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                //更新进度
                seekBarmediacontroller.setProgress(mMusicPlayer.getCurrentPosition());
                if (timeCurrent == null)
                    timeCurrent = (TextView) findViewById(R.id.time_current);
                // Milliseconds to mm:ss, e.g. 125000 ms gives s=125, minute 2, second 5, shown as
                // 02:05; minutes are not wrapped into hours, so 75 minutes shows as 75:00.
                int s = mMusicPlayer.getCurrentPosition() / 1000;
                int minute = s / 60;
                int second = s % 60;
                String minuteStr = minute < 10 ? "0" + minute : minute + "";
                String secondStr = second < 10 ? "0" + second : "" + second;
                timeCurrent.setText(minuteStr + ":" + secondStr);
            } else if (msg.what == 2) {
                TextView time = (TextView) findViewById(R.id.time);
                // Same mm:ss formatting, applied to the duration stored by onPrepared.
                int s1 = duration / 1000;
                int minute1 = s1 / 60;
                int second1 = s1 % 60;
                String minuteStr1 = minute1 < 10 ? "0" + minute1 : minute1 + "";
                String secondStr1 = second1 < 10 ? "0" + second1 : "" + second1;
                time.setText(minuteStr1 + ":" + secondStr1);

            } else if (msg.what == 3) {
                //播放
                playBtn.setVisibility(View.GONE);
                pauseBtn.setVisibility(View.VISIBLE);
                // Button state and the server's idea of the play state are updated together here,
                // so remote play and pause stay in step with the screen.
                if (mApp.getServerCallback() != null) {mApp.getServerCallback().play();}
            } else if (msg.what == 4) {
                //暂停
                playBtn.setVisibility(View.VISIBLE);
                pauseBtn.setVisibility(View.GONE);
                if (mApp.getServerCallback() != null) {mApp.getServerCallback().pause();}
            } else if (msg.what == 5) {
                //切换歌曲
                mMusicPlayer.setVideoURI(mUri);
                mMusicPlayer.start();
            } else if (msg.what == 6) {
                finish();
            }
            else if (msg.what ==7){
            	try {
					// Sampled on the main thread so getPosition can return it later; any failure
					// reads as position 0.
					position=mMusicPlayer.getCurrentPosition();
				} catch (Exception e) {
					position=0;
				}
            }
            else if (msg.what ==8){
            	// Marks playback finished and tells the server it stopped; the actual close is a
            	// separate delayed message 10.
            	isFinish = true;
           		if (mApp.getServerCallback() != null) {mApp.getServerCallback().stop();}
            }
            else if(msg.what == 9){
                if(musicName != null){
                    mtextview.setText(musicName);
                }
            }
            else if(msg.what == 10){
            	finish();
            }
            else if(msg.what == 11){
            		if(mBitmap != null){
            			musicicon.setImageBitmap(mBitmap);
            		}
            		else{
            			musicicon.setImageResource(R.drawable.musicphoto);
            		}
            }
            else if(msg.what == 12){
            	// Full rebuild for a remotely opened track: new player, new ticker, art reload,
            	// then playback starts.
            	init();
                mMusicPlayer.start();
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The track URI comes from the launching intent's data; open() replaces it later.
        mUri = getIntent().getData();
        statusCode = 0;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.audioplayer);
        mApp = (AppContext) getApplication();
        if (mApp.getCallback() != null) {
            mApp.getCallback().setBinder(this);
        }
        mtextview = (TextView) findViewById(R.id.musictitle);
        seekBarVolume = (SeekBar) findViewById(R.id.volumn_progress);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        seekBarmediacontroller = (SeekBar) findViewById(R.id.mediacontroller_progress);
        pauseBtn = (ImageButton) findViewById(R.id.pause);
        playBtn = (ImageButton) findViewById(R.id.play);
        rewBtn = (ImageButton) findViewById(R.id.rew);
        ffwdBtn = (ImageButton) findViewById(R.id.ffwd);
        lastBtn = (ImageButton) findViewById(R.id.prev);
        nextBtn = (ImageButton) findViewById(R.id.next);
        musicicon = (ImageView) findViewById(R.id.musicicon);

        // Title and art URL come from the intent extras file_title and albumArtURI, and init()
        // must run after cacheURL is set so the art load uses it.
        mtextview.setText(getIntent().getStringExtra("file_title"));
        cacheURL = getIntent().getStringExtra("albumArtURI");
        init();
    }


    private void init() {
        // The default icon shows until a download finishes, and stays when there is no URL or the
        // download fails.
        musicicon.setImageResource(R.drawable.musicphoto);
        
        if(!TextUtils.isEmpty(cacheURL)){
            new Thread(loadImageTask).start();
        }
    	// Cleared so remote getters do not report the previous track's values before onPrepared
    	// sets the new duration.
    	position = 0;
        duration = 0;
    	statusCode = 0;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The volume bar maps one-to-one onto the music stream's volume steps.
        seekBarVolume.setMax(maxVolume);
        seekBarVolume.setProgress(currentVolume);

        seekBarVolume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change is written straight to the music stream volume.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
                        AudioManager.FLAG_ALLOW_RINGER_MODES);
            }
        });
        // A player left from an earlier init is reset before a new one replaces it.
        if (mMusicPlayer != null) {
            mMusicPlayer.reset();
        }
        mMusicPlayer = new MusicPlayer(this);

        seekBarmediacontroller.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks once on release; because the bar's max is the duration, its progress is
                // already a position in milliseconds.
                mMusicPlayer.seekTo(seekBar.getProgress());
                needUpdateProgress = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                needUpdateProgress = false;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // The old ticker is closed first so only one thread posts progress ticks.
        if (updateProgressRunnable != null)
            updateProgressRunnable.close();
        updateProgressRunnable = new UpdateProgressRunnable();
        new Thread(updateProgressRunnable).start();
        // Listeners are attached before the URI is set, so the prepare, completion and error
        // callbacks have a receiver.
        mMusicPlayer.setOnCompletionListener(this);
        mMusicPlayer.setOnErrorListener(this);
        mMusicPlayer.setOnPreparedListener(this);
        mMusicPlayer.setVideoURI(mUri);
    }

    public void onStart() {
        // init() has already set the URI, so this begins playback when the activity becomes
        // visible.
        mMusicPlayer.start();
        super.onStart();
    }

    public void onPause() {
    	// Leaving the screen ends the renderer: playback stops and the activity finishes instead
    	// of pausing, and stop errors are swallowed so finish still runs.
    	isFinish = true;
        try {
            mMusicPlayer.stopPlayback();
        } catch (Exception ex) {
        }
        super.onPause();
        this.finish();
    }

    public void onResume() {
        if (mPositionWhenPaused >= 0) {
            mMusicPlayer.seekTo(mPositionWhenPaused);
            mPositionWhenPaused = -1;
        }
        super.onResume();
    }

    public boolean onError(IMediaPlayer player, int arg1, int arg2) {
    	// Closes the activity 4.5 s after an error, stops the ticker and tells the server playback
    	// stopped.
    	statusCode = -1;
    	mHandler.sendEmptyMessageDelayed(10, 4500);
    	if (updateProgressRunnable != null)
    		updateProgressRunnable.close();
        if (mApp.getServerCallback() != null) {mApp.getServerCallback().stop();}
        return true;
    }

    public void onCompletion(IMediaPlayer mp) {
    	statusCode = -2;
    	mHandler.sendEmptyMessage(8);
    	// Clearing any pending close first leaves a single 4.5 s timer even if stop() already
    	// queued one.
    	mHandler.removeMessages(10);
    	mHandler.sendEmptyMessageDelayed(10, 4500);
        if (updateProgressRunnable != null)
            updateProgressRunnable.close();
    }

    public void finish() {
        // All close paths end here, including messages 6 and 10 and onPause, so the ticker stops,
        // the server is told and the binder is detached each time.
        isFinish = true;
        statusCode = -3;
        if (updateProgressRunnable != null)
            updateProgressRunnable.close();
        if (mApp.getServerCallback() != null) {mApp.getServerCallback().stop();}
        if (mApp.getCallback() != null) {
            mApp.getCallback().setBinder(null);
        }
        super.finish();
    }

    public void onPrepared(IMediaPlayer mp) {
    	// The duration is only known once prepared; it becomes the progress bar's max, and message
    	// 2 updates the label on screen.
    	duration = (int) mp.getDuration();
    	if (mApp.getServerCallback() != null) {
			mApp.getServerCallback().durationChanged(duration);
			}
        seekBarmediacontroller.setMax(duration);
        seekBarmediacontroller.setProgress((int) mp.getCurrentPosition());
        mHandler.sendEmptyMessage(2);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prev:
            	// Previous and next only record a status code; they do not change the track here.
            	statusCode = -4;
                break;
            case R.id.rew:
                // Skips back 5000 ms; ffwd adds the same amount.
                mMusicPlayer.seekTo(mMusicPlayer.getCurrentPosition() - 5000);
                break;
            case R.id.pause:
                mMusicPlayer.pause();
                playBtn.setVisibility(View.VISIBLE);
                pauseBtn.setVisibility(View.GONE);
                break;
            case R.id.play:
                mMusicPlayer.start();
                playBtn.setVisibility(View.GONE);
                pauseBtn.setVisibility(View.VISIBLE);
                break;
            case R.id.ffwd:
                int forwardPos = mMusicPlayer.getCurrentPosition() + 5000; //5秒
                mMusicPlayer.seekTo(forwardPos);
                break;
            case R.id.next:
            	statusCode = -2;
                break;
            default:
                break;
        }
    }

    @Override
    public void pause() {
        // Remote commands run on the UI thread; message 4 then syncs the buttons and notifies the
        // server.
        runOnUiThread(new Runnable() {
            public void run() {
                mMusicPlayer.pause();
                mHandler.sendEmptyMessage(4);
            }
        });

    }

    @Override
    public void play() {
        runOnUiThread(new Runnable() {
            public void run() {
                mMusicPlayer.start();
                mHandler.sendEmptyMessage(3);
            }
        });
    }

    @Override
    public void seek(final String times) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The parsed time is multiplied by 1000 to get the millisecond position seekTo
                // takes.
                int pos = UPnP.fromTimeString(times) * 1000;
                try {
                    // Seeks only when the player reports it can seek in either direction; failures
                    // are ignored.
                    if (mMusicPlayer.canSeekForward() || mMusicPlayer.canSeekBackward()) {
                        mMusicPlayer.seekTo(pos);
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public void stop() {
        mMusicPlayer.stopPlayback();
        goNext = false;
        // Marks playback finished now and closes 4.5 s later unless open() removes both messages
        // first.
        mHandler.sendEmptyMessage(8);
        mHandler.sendEmptyMessageDelayed(10, 4500);
    }

    @Override
    public void setPlayMode(String mode) {
    }

    @Override
    public String getPosition() {
    	// Asks the main thread to resample, but returns the value from the last handled sample,
    	// formatted from whole seconds.
    	mHandler.sendEmptyMessage(7);
    	return UPnP.toTimeString(position / 1000);
    }

    @Override
    public String getDuration() {
        return UPnP.toTimeString(duration / 1000);
    }

    @Override
    public String getType() {
        return "audio";
    }

    @Override
    public void open(final String path, final String title,final String cachePath) {
    	// The new URI and art URL must be stored before message 12 runs init(); removing 8 and 10
    	// cancels a stop or close still pending from the previous track.
    	cacheURL = cachePath;
        mUri = Uri.parse(path);
        mHandler.removeMessages(8);
        mHandler.removeMessages(10);
        
        musicName = title;
        mHandler.sendEmptyMessage(9);
        mHandler.sendEmptyMessage(12);
    }

    private Runnable loadImageTask = new Runnable()
    {
        @Override
        public void run()
        {
        	
            Bitmap bmp = null;
            // Captured once so the check at the end can tell whether open() changed the art URL
            // during the download.
            String url = cacheURL;
            DefaultHttpClient client = new DefaultHttpClient();
            try
            {
                HttpGet httpRequest = new HttpGet(url);
                
                Options op=new BitmapFactory.Options();
                
                // Two requests are made: the first reads only the image bounds to choose a sample
                // size, the second decodes with it.
                HttpResponse httpResponse = client.execute(httpRequest);
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                {
                	InputStream is = httpResponse.getEntity().getContent();
                	op.inJustDecodeBounds = true;
                  
                	op.inSampleSize = 1;
                  BitmapFactory.decodeStream(is, null, op);
                  float imagew = 250;
                  float imageh = 250;
                  // Float division then ceil, e.g. a 1000x600 image gives xRatio 4 and yRatio 3,
                  // so inSampleSize becomes 4; anything within 250x250 keeps 1.
                  int yRatio = (int) Math.ceil(op.outHeight / imageh);
                  int xRatio = (int) Math.ceil(op.outWidth / imagew);
                  if (yRatio > 1 || xRatio > 1)
                  {
                   if (yRatio > xRatio)
                   {
                	   op.inSampleSize = yRatio;
                   }
                   else
                   {
                	   op.inSampleSize = xRatio;
                   }
                  }
                  op.inJustDecodeBounds = false;
                  is.close();
                  httpResponse.getEntity().consumeContent();
                }
                else
                {
                	// Frees the connection for the second request.
                	EntityUtils.consume(httpResponse.getEntity());
                }
                
                // If this second request does not return 200, bmp stays null and message 11 shows
                // the default icon.
                httpResponse = client.execute(httpRequest);
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                {
                    InputStream is = httpResponse.getEntity().getContent();
                    bmp = BitmapFactory.decodeStream(is,null,op);
                    is.close();
                    httpResponse.getEntity().consumeContent();
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The client's connections are released whether or not the download succeeded.
                client.getConnectionManager().shutdown();
            }
            // A track opened since this load began shows its own art instead.
            if (!url.equals(cacheURL))
                return;
            mBitmap = bmp;
           
            mHandler.sendEmptyMessage(11); 
        }
    };
    /**
     * Ticker thread posting message 0 about once a second; close() ends the loop after the current
     * sleep, so one more tick may still be posted.
     */
    class UpdateProgressRunnable implements Runnable {
        private volatile boolean isClose;

        @Override
        public void run() {
            while (!isClose) {
                try {
                    Thread.sleep(1000);
                    if (needUpdateProgress)
                        try {
                        	mHandler.sendEmptyMessage(0);
                        }catch(Exception e){
                        	e.printStackTrace();
                        }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        void close() {
            isClose = true;
        }
    }	
    	
    	

}
