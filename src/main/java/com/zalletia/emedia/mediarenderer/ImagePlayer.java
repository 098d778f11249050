/*
 * Displays one image at a time, fetched over HTTP, as an Activity that a remote controller drives
 * through IMediaCallback. onCreate or open() queues loadImageTask on a single-thread executor. The
 * task downloads and decodes the image into mBitmap, then posts CHANGE_BITMAP to mHandler, which
 * puts it on two stacked MyImageView views and animates the swap after the first image. Handler
 * message 2 shows loading feedback, 3 rotates the current bitmap and 4 closes the activity. The
 * volatile isFinish flag is set by finish() and read on the loader thread, so dialog work is
 * skipped once teardown has begun.
 */
package com.zalletia.emedia.mediarenderer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;

import com.zalletia.emedia.AppContext;
import com.zalletia.emedia.IMediaCallback;
import com.zalletia.emedia.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImagePlayer extends Activity implements IMediaCallback {
	private static final int CHANGE_BITMAP = 1;
	private MyImageView mImageView;
	private Uri mUri;
	private ProgressBar mLoadingView;
	private MyImageView mIVNext;
	private Animation endAnim, startAnim;
	/**
	 * Stays false until the first bitmap is shown. It chooses between the progress dialog with
	 * plain display and the small spinner with an animated transition.
	 */
	private boolean notFirst;
	private BitmapAutoReleasePool mBitmapAutoReleasePool;
	private AppContext mApp;
	/**
	 * Written by the loader thread and read by the handler after CHANGE_BITMAP arrives. Message 3
	 * replaces it with a rotated copy.
	 */
	private Bitmap mBitmap;
	private ExecutorService threadPool;
	/**
	 * Volatile because loadImageTask reads it on the executor thread while finish() sets it on the
	 * UI thread.
	 */
	private volatile boolean isFinish;
	private String mFileName;
	private ProgressDialog mProgressDialog;

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHANGE_BITMAP:
				// Every new or rotated bitmap is handed to the shared pool, which finish() clears.
				mBitmapAutoReleasePool.autoRelease(mBitmap);
				if (mBitmap != null) {
					if (notFirst) {
						// Math.random() is below 1, so animIndex is 0 to 9 and each value meets
						// one branch. Cases 0 to 3 slide along one axis, 4 to 7 slide diagonally,
						// and 8 and 9 use XML animations. endAnim moves mIVNext off by one view
						// size while startAnim brings mImageView in from the opposite side. For
						// example, with 0 the old image leaves to the left and the new one enters
						// from the right.
						int animIndex = (int) (Math.random() * 10);
						if (animIndex == 0) {
							endAnim = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, -1,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 0);
							startAnim = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, 1,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 0);
						} else if (animIndex == 1) {
							endAnim = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 1,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 0);
							startAnim = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, -1,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 0);
						} else if (animIndex == 2) {
							endAnim = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 1);
							startAnim = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, -1,
									Animation.RELATIVE_TO_SELF, 0);
						} else if (animIndex == 3) {
							endAnim = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, -1);
							startAnim = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 1,
									Animation.RELATIVE_TO_SELF, 0);
						} else if (animIndex == 4) {
							endAnim = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, -1,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, -1);
							startAnim = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, 1,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 1,
									Animation.RELATIVE_TO_SELF, 0);
						} else if (animIndex == 5) {
							endAnim = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 1,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 1);
							startAnim = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, -1,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, -1,
									Animation.RELATIVE_TO_SELF, 0);
						} else if (animIndex == 6) {
							endAnim = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, -1,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 1);
							startAnim = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, 1,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, -1,
									Animation.RELATIVE_TO_SELF, 0);
						} else if (animIndex == 7) {
							endAnim = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 1,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, -1);
							startAnim = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, -1,
									Animation.RELATIVE_TO_SELF, 0,
									Animation.RELATIVE_TO_SELF, 1,
									Animation.RELATIVE_TO_SELF, 0);
						} else if (animIndex == 8) {
							endAnim = AnimationUtils.loadAnimation(
									ImagePlayer.this, R.anim.out1);
							startAnim = AnimationUtils.loadAnimation(
									ImagePlayer.this, R.anim.in1);
						} else if (animIndex == 9) {
							endAnim = AnimationUtils.loadAnimation(
									ImagePlayer.this, R.anim.out2);
							startAnim = AnimationUtils.loadAnimation(
									ImagePlayer.this, R.anim.in2);
						}
						endAnim.setDuration(400);
						startAnim.setDuration(400);
						// mIVNext still holds the previous bitmap, so it is shown while the hidden
						// mImageView takes the new one.
						mIVNext.setVisibility(View.VISIBLE);
						mImageView.setVisibility(View.GONE);
						mImageView.setBitmap(mBitmap);
						endAnim.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								// startAnim is chained to the start of endAnim so both slides run
								// together. When startAnim ends, mIVNext is given the new bitmap,
								// which makes it the outgoing image for the next change.
								startAnim
										.setAnimationListener(new AnimationListener() {

											@Override
											public void onAnimationStart(
													Animation animation) {

											}

											@Override
											public void onAnimationRepeat(
													Animation animation) {

											}

											@Override
											public void onAnimationEnd(
													Animation animation) {
												mIVNext.setBitmap(mBitmap);
											}
										});
								mImageView.startAnimation(startAnim);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// Once the outgoing slide finishes, mImageView becomes the only
								// visible view again.
								mIVNext.setVisibility(View.GONE);
								mImageView.setVisibility(View.VISIBLE);
							}
						});
						mIVNext.startAnimation(endAnim);
					} else {
						// For the first image there is no animation. Both views get the same
						// bitmap so the next transition has an outgoing image to slide away.
						if (!isFinish) {
							mProgressDialog.dismiss();
							mLoadingView.setVisibility(View.GONE);
							mImageView.setVisibility(View.VISIBLE);
							mIVNext.setVisibility(View.GONE);
							mImageView.setBitmap(mBitmap);
							mIVNext.setBitmap(mBitmap);
							notFirst = true;
						}
					}
					notFirst = true;

				}
				// This runs even when mBitmap is null after a failed load, so loading feedback is
				// always cleared. The isFinish check avoids touching the dialog after teardown.
				if (!isFinish) {
					mProgressDialog.dismiss();
				}
				mLoadingView.setVisibility(View.GONE);
				break;
			case 2:
				// Before any image is shown, a progress dialog names the file, using the title
				// from open() or the intent, or else the last segment of the URI path. Later loads
				// only show the small spinner over the current image.
				if (!notFirst) {

					String fileName;
					if (mFileName == null) {
						fileName = new File(mUri.getPath()).getName();
					} else {
						fileName = mFileName;
					}
					mProgressDialog.setMessage(getString(R.string.loading)
							+ fileName);
					mProgressDialog.show();
				} else {
					mLoadingView.setVisibility(View.VISIBLE);
				}

				break;
			case 3:
				// Rotates by msg.arg1 degrees into a new bitmap, so 90 on a 1920x1080 image gives
				// 1080x1920. The original is recycled before mBitmap is replaced, and both views
				// are given the new bitmap.
				if (mBitmap != null) {
					int degrees = msg.arg1;
					Matrix matrix = new Matrix();
					matrix.postRotate(degrees);
					Bitmap bitmapOrg = mBitmap;
					Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
							bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix,
							true);
					bitmapOrg.recycle();
					mBitmap = resizedBitmap;

					mBitmapAutoReleasePool.autoRelease(mBitmap);
					mImageView.setBitmap(mBitmap);
					mIVNext.setBitmap(mBitmap);
				}
				break;
			case 4:
				finish();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (AppContext) getApplication();
		if(mApp.getCallback()!=null){
		mApp.getCallback().setBinder(this);
		}
		setContentView(R.layout.imagebrowser);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		mImageView = (MyImageView) findViewById(R.id.image_view);
		mIVNext = (MyImageView) findViewById(R.id.image_next);
		mLoadingView = (ProgressBar) findViewById(R.id.loading_view);
		// A single thread means loads run one at a time, in the order they were queued.
		threadPool = Executors.newSingleThreadExecutor();
		mBitmapAutoReleasePool = BitmapAutoReleasePool.getInstance();
		mUri = getIntent().getData();
		mFileName = getIntent().getStringExtra("file_title");
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
		// Without a data URI, nothing loads until open() is called.
		if (mUri != null) {

			mHandler.sendEmptyMessage(2);
			threadPool.execute(loadImageTask);

		}

	}

	@Override
	protected void onPause() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		super.onPause();
		// Finishing in onPause means that leaving the foreground ends the player rather than just
		// pausing it.
		finish();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	public void finish() {
		// Set first, so the loader and handler stop dismissing or showing the dialog during
		// teardown.
		isFinish = true;
		mLoadingView.setVisibility(View.GONE);
		if(mApp.getServerCallback()!=null){
			mApp.getServerCallback().stop();
		}
		if(mApp.getCallback()!=null){
		mApp.getCallback().setBinder(null);
		}
		mImageView.releaseBitmap();
		mIVNext.releaseBitmap();
		mBitmapAutoReleasePool.clear();
		// shutdownNow interrupts any load in progress and drops queued ones.
		threadPool.shutdownNow();

		super.finish();
		System.gc();

	}

	@Override
	public void play() {

	}

	@Override
	public void pause() {

	}

	@Override
	public void stop() {
		// Closes the activity after 2000 ms through message 4. open() removes that pending
		// message, so an image opened within the window keeps the activity alive.
		mHandler.sendEmptyMessageDelayed(4, 2000);
	}

	@Override
	public void setPlayMode(String mode) {

	}

	@Override
	public void seek(String times) {

	}

	@Override
	public String getPosition() {

		// An image has no timeline, so position and duration are both reported as zero time.
		return "00:00:00";
	}

	@Override
	public String getDuration() {

		return "00:00:00";
	}

	@Override
	public String getType() {
		return "image";
	}

	private Runnable loadImageTask = new Runnable() {

		@Override
		public void run() {
			// open() does not post message 2 itself, so the task does it unless the dialog is
			// already showing.
			if (!isFinish && !mProgressDialog.isShowing()) {
				mHandler.sendEmptyMessage(2);
			}
			Bitmap bmp = null;
			// A new client is created for each run, and the finally block shuts its connections
			// down.
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpGet httpRequest = new HttpGet(mUri.toString());
				BitmapFactory.Options options = new BitmapFactory.Options();
				HttpResponse httpResponse = client.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					InputStream stream = httpResponse.getEntity().getContent();
					// This first pass reads only the image size, without allocating pixels.
					options.inJustDecodeBounds = true;
					options.inSampleSize = 1;
					BitmapFactory.decodeStream(stream, null, options);

					float imagew = 1920f;
					float imageh = 1080f;
					// The sample size is the larger of the ceiling ratios to 1920x1080. For
					// example, 4000x3000 gives yRatio ceil(2.78)=3 and xRatio ceil(2.08)=3, so it
					// is decoded at 1/3 scale. An image within 1920x1080 keeps a size of 1.
					int yRatio = (int) Math.ceil(options.outHeight / imageh);
					int xRatio = (int) Math.ceil(options.outWidth / imagew);
					if (yRatio > 1 || xRatio > 1) {
						if (yRatio > xRatio) {
							options.inSampleSize = yRatio;
						} else {
							options.inSampleSize = xRatio;
						}
					}
					options.inJustDecodeBounds = false;
					stream.close();
					httpResponse.getEntity().consumeContent();

				} else {
					// Frees the connection for the second request.
					EntityUtils.consume(httpResponse.getEntity());
				}
				// A second GET is needed because the bounds pass consumed the first stream. If the
				// first reply was not OK, options still decode without subsampling.
				httpResponse = client.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream stream = httpResponse.getEntity().getContent();
					bmp = BitmapFactory.decodeStream(stream, null, options);
					stream.close();
					httpResponse.getEntity().consumeContent();
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}

			// bmp stays null after a non-OK reply or an IOException, but CHANGE_BITMAP is still
			// posted so the handler clears the loading feedback.
			mBitmap = bmp;
			mHandler.sendEmptyMessage(CHANGE_BITMAP);
		}
	};

	@Override
	public void open(String path, String title, String cachePath) {
		// Cancels a pending close from stop(), so the newly opened image is kept on screen.
		mHandler.removeMessages(4);
		mFileName = title;
		mUri = Uri.parse(path);
		if(mUri!=null){
			threadPool.execute(loadImageTask);
		}
	}
}
