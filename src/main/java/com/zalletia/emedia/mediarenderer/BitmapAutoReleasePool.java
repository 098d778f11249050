/*
 * Holds the last three bitmaps handed to it and recycles older ones, through one lazily created
 * shared instance.
 */
package com.zalletia.emedia.mediarenderer;

import android.graphics.Bitmap;

import java.util.LinkedList;
import java.util.Queue;

public class BitmapAutoReleasePool {
    private Queue<Bitmap> queue = new LinkedList<Bitmap>();

    private static BitmapAutoReleasePool mBitmapPool;

    private BitmapAutoReleasePool() {
    }

    public synchronized static BitmapAutoReleasePool getInstance() {
        if (mBitmapPool == null)
            mBitmapPool = new BitmapAutoReleasePool();
        return mBitmapPool;
    }

    public void autoRelease(Bitmap bitmap) {
        // With three queued, the oldest is recycled before the new one is added, so at most three
        // are held.
        if (queue.size() > 2) {
            Bitmap b = queue.poll();
            if (b != null) b.recycle();
        }
        queue.add(bitmap);
    }

    public void clear() {
        for (Bitmap b : queue) {
            if (b != null) {
                b.recycle();
            }
        }
        queue.clear();
    }
}
