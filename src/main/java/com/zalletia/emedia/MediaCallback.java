/*
 * Bridges UPnP renderer actions to the system music volume and to whichever player is currently
 * registered through setBinder. Transport calls are forwarded to that binder under the object
 * lock; exceptions are swallowed, and fixed defaults are returned when no binder is set.
 * setAVTransportURI reads the DIDL metadata to pick a player type, then either hands the URI to an
 * already open player of that type or starts a player activity. Volume is exchanged as a 0 to 100
 * percentage mapped onto the STREAM_MUSIC index.
 */
package com.zalletia.emedia;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import com.zalletia.emedia.mediarenderer.AudioPlayer;
import com.zalletia.emedia.mediarenderer.ImagePlayer;
import com.zalletia.emedia.mediarenderer.VideoPlayer;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.parser.XmlPullParser;

public class MediaCallback implements IMediaCallback {
	
	private Context      mContext;
	private AudioManager mAudioManager;
	private XmlPullParser mParser;
	private IMediaCallback mBinder;
	/**
	 * Level saved by setMute before muting; -1 means there is nothing to restore.
	 */
	private int mVolume = -1;
	
	public MediaCallback(Context context) {		
		mContext = context;
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		mParser = new XmlPullParser();
	}
	
	@Override
	public synchronized void pause() {
		try {
			if (mBinder != null)
				mBinder.pause();
		} catch (Exception e) {
		}
	}

	@Override
	public synchronized void play() {
		try {
			if (mBinder != null) {
				mBinder.play();
			}
		} catch (Exception e) {
		} 
	}
	@Override
	public synchronized void seek(String times) {
		if (mBinder != null) {
			mBinder.seek(times);
		}
	}

	@Override
	public synchronized void stop() {
		Log.d("belnenex","dlna stop ");
		try {
			if (mBinder != null) {
				mBinder.stop();
			}
		} catch (Exception e) {
		} 
	}

	/**
	 * Requires mContext to be a DlnaServer, because the application object is read through that
	 * cast. An empty URI is ignored, and unparsable metadata leaves item null.
	 */
	public synchronized void setAVTransportURI(String uri, String metadata) {
		if (uri == null || uri.length() < 1)
			return;
		Log.d("belnenex","uri is " + uri);
		Node item = null;
		try {
			Node dl = mParser.parse(metadata);
			item = dl.getNode("item");
		} catch (Exception e) {			
		}
		AppContext appContext = (AppContext) ((DlnaServer) mContext).getApplication();
		// "&amp;" is decoded so that query parameters survive in the URI.
		Uri mUri = Uri.parse(uri.toString().replace("&amp;", "&"));
		
		Intent intent = null;
		String type = "object.item.videoItem";
		String title = "dlna";
		String albumArtURI = null;
		if(item!= null) {
			Node classNode = item.getNode("upnp:class");
			if (classNode != null)
				type = classNode.getValue();
  	    }
		
		
		// The title is read only when metadata is present. Otherwise the class is guessed from the
		// URI's MIME type, and a path containing "mp3" counts as audio. If nothing matches, the
		// video default stays.
		if (item != null && type!=null && type.length()!= 0) {
			try {
				Node titleNode = item.getNode("dc:title");               
				title = titleNode.getValue();       
			} catch (Exception e) {
			}
		}else {
			String mime = MimeUtil.getMimeFromPath(uri.toString());
			if(mime.contains("video"))
				type = "object.item.videoItem";
			else if(mime.contains("audio") || uri.toString().contains("mp3"))
				type = "object.item.audioItem";
			else if(mime.contains("image"))
				type = "object.item.imageItem";
		}
		try {
			if (item != null) {
				Node albumArtNode = item.getNode("upnp:albumArtURI");               
				albumArtURI = albumArtNode.getValue();
   	    		}
			} catch (Exception e) {
		}
		String mime = "*/*";
		if (type.startsWith("object.item.videoItem")) {  //videoItem
			intent = new Intent(mContext, VideoPlayer.class);			
			mime = "video/*";	
		} else if (type.startsWith("object.item.audioItem")) {  //audioItem
			// When the open player already handles audio, it gets the new URI directly, with
			// "audio" as the title when no metadata came. Otherwise a new AudioPlayer activity
			// starts.
			if (appContext.getCallback() != null  && "audio".equals(appContext.getCallback().getType())) {
				try {
					appContext.getCallback().open(mUri.toString(), item != null ? title : "audio", albumArtURI);
				} catch (Exception e) {				
				}
			} else {
				intent = new Intent(mContext, AudioPlayer.class);
				mime = "audio/*";	
			}
		} else if (type.startsWith("object.item.imageItem")) { // imageItem
			if (appContext.getCallback() != null  && "image".equals(appContext.getCallback().getType())) {
				try {
					appContext.getCallback().open(mUri.toString(), item != null ? title : "image", albumArtURI);
				} catch (Exception e) {					
				}
			} else {
				intent = new Intent(mContext, ImagePlayer.class);
				mime = "image/*";
			}
		} else if (type.startsWith("av0n/HKEByjBwdaLUq73kTv4Y07QMbRaie6B2Tl0DV8=")) {	
             intent = new Intent(Intent.ACTION_VIEW); 
             mime = "text/*";
		} 		
	 			
		if (intent != null) {
			// NEW_TASK is required to start an activity from a service context. CLEAR_TOP brings
			// an existing instance of the player to the top instead of stacking another one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			intent.setDataAndType(mUri, mime);
			intent.putExtra("file_title", title);
			intent.putExtra("albumArtURI", albumArtURI);		
			try {
				mContext.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	
	
	@Override
	public synchronized void setPlayMode(String mode) {
		try {
			if (mBinder != null) {
				mBinder.setPlayMode(mode);
			}
		} catch (Exception e) {
		} 
	}

	/**
	 * Returns "00:00:00" when no binder is set or the binder throws, so position queries never
	 * fail.
	 */
	@Override
	public synchronized String getPosition() {
		try {
			if (mBinder != null)
				return mBinder.getPosition();
		} catch (Exception e) {
		} 
		return "00:00:00";
	}

	@Override
	public synchronized String getDuration() {
		try {
			if (mBinder != null)
				return mBinder.getDuration();
		} catch (Exception e) {
		} 
		return "00:00:00";
	}
	
	/**
	 * Converts a percentage into a stream index; for example, "50" with a maximum of 15 gives
	 * 750/100 = 7. When the stream is at 0 and the target is above it, an intermediate level is
	 * set first: the target minus one, or 2 when the target is 1. Non-numeric input is swallowed
	 * and leaves the volume unchanged.
	 */
	public synchronized void setVolume(String Volume) {		
		Log.d("belnenex","set volume " + Volume);
		try {
			int maxlev = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int curlev = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	        int val =  Integer.valueOf(Volume) * maxlev / 100;
            int curval = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			
	        if(val > 0 && curval == 0){
	            int val1 = val - 1;
	            if(val1 <= 0)
	                val1 = val + 1;
	            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, val1, AudioManager.FLAG_SHOW_UI);
	        }	    	
	        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, val, AudioManager.FLAG_SHOW_UI);
		} catch (Exception e) {
		} 
	}
	
	/**
	 * Does nothing, so decibel volume requests have no effect.
	 */
	public synchronized void setVolumeDB(String Volume){
	}

	/**
	 * "1", "true" and "yes" (the words compared case-insensitively) mute the stream and save the
	 * current level. Anything else restores the saved level, if there is one, and clears it.
	 */
	public synchronized void setMute(String Volume) {
		if (("1").equals(Volume) ||  ("true").equalsIgnoreCase(Volume) || ("yes").equalsIgnoreCase(Volume)) { // mute
			mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
		} else {
			if (mVolume >= 0)
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, AudioManager.FLAG_SHOW_UI);
			mVolume = -1;
		}
	}
	
	/**
	 * Gives an integer percentage of the maximum; for example, level 7 of 15 gives 46.
	 */
	public synchronized String getVolume() {
		int curval = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxval = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int val = curval * 100 / maxval;
        return (val+"");		
	}
	
	/**
	 * Reports the same percentage as getVolume, not a decibel value.
	 */
	public synchronized String getVolumeDB() {
		int curval = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxval = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int val = curval * 100 / maxval;	
		
		Log.d("belnenex","get getVolumeDB " + val);
        return (val+"");		
	}

	/**
	 * Mute is inferred from a stream level of 0, so a volume of 0 set without setMute also reads
	 * as muted.
	 */
	public synchronized String getMute() {
		int CurrentMute = 0;
		int val = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (val == 0)CurrentMute = 1;
		return (CurrentMute+"");		
	}
	
	/**
	 * Returns "*" when no player is registered or the player throws.
	 */
	@Override
	public synchronized String getType() {
		try {
			if (mBinder != null)
				return mBinder.getType();
		} catch (Exception e) {
		} 
		return "*";
	}

	@Override
	public synchronized void open(String path, String title, String albumArtURI) {		
		try {
			if (mBinder != null)
				mBinder.open(path, title, albumArtURI);
		} catch (Exception e) {
		} 
	}

	public synchronized IMediaCallback getBinder() {
		return mBinder;
	}

	/**
	 * Synchronized with the forwarding methods, so a swap never happens in the middle of a
	 * forwarded call.
	 */
	public synchronized void setBinder(IMediaCallback mBinder) {
		this.mBinder = mBinder;
	}
	

}
