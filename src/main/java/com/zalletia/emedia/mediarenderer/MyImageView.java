/*
 * An ImageView whose bitmap is set and cleared by explicit calls.
 */
package com.zalletia.emedia.mediarenderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImagePlayer's image: shows the bitmap it is given and lets it go again, so that a bitmap that
 * BitmapAutoReleasePool recycles is no longer drawn.
 */
public class MyImageView extends ImageView {

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}

	public void releaseBitmap() {
		// Clearing the drawable drops the view's reference to the bitmap, so this must run before
		// the bitmap is recycled, because drawing a recycled bitmap throws.
		setImageDrawable(null);
	}
}
