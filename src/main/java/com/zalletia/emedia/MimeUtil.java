/*
 * Picks a MIME type from the file extension of a URL.
 */
package com.zalletia.emedia;

import android.net.Uri;
import android.webkit.MimeTypeMap;

public class MimeUtil {

	/**
	 * The MIME type of the extension of the URL's path; any type when it has none or an unknown one.
	 */
	public static String getMimeFromPath(String path) {
		// Only the URI path is used, so a query such as a.mp4?x=1 does not become part of the
		// extension.
		String file = Uri.parse(path).getPath();
		String mime = null;
		if (file != null && file.lastIndexOf('.') != -1) {
			// The extension is lower-cased because MimeTypeMap is keyed by lower-case names:
			// MOVIE.MP4 is looked up as mp4.
			String ext = file.substring(file.lastIndexOf('.') + 1).toLowerCase();
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		return mime == null ? "*/*" : mime;
	}
}
