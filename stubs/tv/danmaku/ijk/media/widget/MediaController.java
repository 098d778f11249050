/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.widget.MediaController, the
 * on-screen transport bar of its VideoView. The stand-in VideoView draws no
 * video and no bar: this only lets VideoPlayer make one and hand it over.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;

public class MediaController {

	/**
	 * The context is neither kept nor used.
	 */
	public MediaController(Context context) {
	}
}
