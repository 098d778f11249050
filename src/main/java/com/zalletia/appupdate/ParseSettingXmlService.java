/*
 * Loads a settings XML file once per process and serves its values through typed getters. The
 * private constructor runs parsePullXml over the file and keeps the result, or an empty map when
 * opening or reading fails, so every getter then gives null, 0 or false. getInstance builds the
 * single instance lazily under the class lock, and only the filePath passed on the first call is
 * ever read. Simple elements are kept as text, while three kinds of section elements collect their
 * item children into nested maps.
 */
package com.zalletia.appupdate;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParseSettingXmlService {
	/**
	 * Holds text under tag names, an Integer under show_all_apps, and nested maps under apps_en,
	 * apps_zh, wifis_setting and http_stream_mimes, matching the casts in the getters.
	 */
	private HashMap<String, Object> mHashMap;
	private static ParseSettingXmlService mParseSettingXmlService; 
	
	public static final String DLNA_UPDATE_URL = "http://h1.update.example:8001/app/update/edlna_update.xml";
	public static final String HAIER_DLNA_UPDATE_URL = "http://h1.update.example:8001/app/update/vendor_edlna_update.xml";
	
	private ParseSettingXmlService(String filePath){
        try (InputStream inStream = new FileInputStream(filePath)) {
			mHashMap = parsePullXml(inStream);
		} catch (Exception e) {
			mHashMap = new HashMap<String, Object>();
		}
	}
	
	public synchronized static ParseSettingXmlService getInstance(String filePath){
		if(mParseSettingXmlService == null){
			mParseSettingXmlService = new ParseSettingXmlService(filePath);
		}
		return mParseSettingXmlService;
		
	}
	
	public	String getDevicePrefix(){
		return (String) mHashMap.get("device_prefix");
	}
	
	public String getBelneNexURL(){
		return (String) mHashMap.get("belnenex");
	}
	
	public String getAirplayURL(){
		return (String) mHashMap.get("airplay");
	}
	
	public String getDlnaURL(){
		return (String) mHashMap.get("dlna");
	}
	
	public int getAppAutoStartFeatures(){
		int result = 0;
		String temp = (String) mHashMap.get("diable_autostart_features");
		if (temp == null){
			result = 0;
		} else {
			// Read as hexadecimal with the 0x text removed, so "0x1A" becomes "1A" and then 26;
			// text that is not hex throws NumberFormatException to the caller.
			result = Integer.valueOf(temp.replace("0x", ""), 16);
		}
		return result;
	
	}
	
	public int getPlayerCodec(){
		int result = 0;
		String temp = (String) mHashMap.get("player_codec");
		if (temp != null) {
			// Parsed as decimal, so "0x10" throws here instead of giving 16; an absent tag gives
			// 0.
			result = Integer.valueOf(temp);
		}
		return result;
	}
	
	public String getAirplayCustomerName(){
		return (String) mHashMap.get("airplay_customer");
	}
	
	public String getDeviceFamilyName(){
		return (String) mHashMap.get("device_family_name");
	}
	
	public String getDesktopBg(){
		return (String) mHashMap.get("desktop_bg");
	}
	public String getwelcomeBg(){
		return (String) mHashMap.get("welcome_bg");
	}
	
	public String getwifiBg(){
		return (String) mHashMap.get("wifi_bg");
	}
	
	public boolean showApps(){
		// The key exists only when the tag text parsed as an integer, so an absent or unparsable
		// tag, zero or a negative value all give false.
		return mHashMap.get("show_all_apps") != null ? (Integer)mHashMap.get("show_all_apps") > 0 : false;
	}
	
	public HashMap<String, String> getHttpStreamMines(){
		return (HashMap<String, String>) mHashMap.get("http_stream_mimes");
	}
	
	public HashMap<String, AppItem> getEnApps(){
		return (HashMap<String, AppItem>) mHashMap.get("apps_en");
	}
	
	public HashMap<String, AppItem> getCnApps(){
		return (HashMap<String, AppItem>) mHashMap.get("apps_zh");
	}
	
	public HashMap<String, String> getWifisSetting(){
		return (HashMap<String, String>) mHashMap.get("wifis_setting");
	}
	
	/**
	 * Walks the pull events once: a start tag either stores the element text under its own name or
	 * opens a collector map, and the matching end tag moves that collector into the result and
	 * clears it, so items outside any section are dropped.
	 */
	private static HashMap<String, Object> parsePullXml(InputStream inStream) {
		String temp;
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		HashMap<String, AppItem> apps = null;
		HashMap<String, String> wifis = null;
		HashMap<String, String> mimes = null;
		
        try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = pullParserFactory.newPullParser();
			xmlPullParser.setInput(inStream, "utf-8");
			int eventCode = xmlPullParser.getEventType();

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				try{
					switch (eventCode) {
					case XmlPullParser.START_DOCUMENT: {
						break;
					}
					case XmlPullParser.START_TAG: {
						temp = xmlPullParser.getName();
						if ("device_prefix".equals(temp)){
							hashMap.put("device_prefix", xmlPullParser.nextText());
						} else if ("diable_autostart_features".equals(temp)){
							hashMap.put("diable_autostart_features", xmlPullParser.nextText());
						} else if ("belnenex".equals(temp)){
							hashMap.put("belnenex", xmlPullParser.nextText());
						} else if ("airplay".equals(temp)){
							hashMap.put("airplay", xmlPullParser.nextText());
						} else if ("dlna".equals(temp)){
							hashMap.put("dlna", xmlPullParser.nextText());
						} else if ("desktop_bg".equals(temp)){
							hashMap.put("desktop_bg", xmlPullParser.nextText());
						} else if ("airplay_customer".equals(temp)){
							hashMap.put("airplay_customer", xmlPullParser.nextText());
						} else if ("player_codec".equals(temp)){
							hashMap.put("player_codec", xmlPullParser.nextText());
						} else if ("device_family_name".equals(temp)){
							hashMap.put("device_family_name", xmlPullParser.nextText());
						} else if ("apps_en".equals(temp) || "apps_zh".equals(temp)){
							// Both language sections share one collector; the closing tag name
							// decides whether it lands under apps_en or apps_zh.
							apps = new HashMap<String, AppItem>();
						} else if ("item".equals(temp)){
							if (apps != null) {
								AppItem app = new AppItem();
								// Attributes are read before nextText(), which leaves the parser
								// on the end tag; a repeated package name replaces the earlier
								// item.
								app.bg = xmlPullParser.getAttributeValue(null,"bg");
								app.packageName = xmlPullParser.getAttributeValue(null, "package_name");
								app.displayName = xmlPullParser.nextText();
								apps.put(app.packageName, app);
							}
							// An item goes into every open collector, and ssid and extension keys
							// are lower-cased, so "MyNet" is stored as "mynet"; a missing ssid or
							// extension attribute throws on toLowerCase and ends parsing early.
							if (wifis != null){
								wifis.put(xmlPullParser.getAttributeValue(null, "ssid").toLowerCase(), xmlPullParser.getAttributeValue(null, "passwd"));
							}
							if (mimes != null){
								mimes.put(xmlPullParser.getAttributeValue(null, "extension").toLowerCase(), xmlPullParser.getAttributeValue(null, "mime"));
							}
						} else if ("wifis_setting".equals(temp)){
							wifis = new HashMap<String, String>();
						} else if ("welcome_bg".equals(temp)){
							hashMap.put("welcome_bg", xmlPullParser.nextText());
						} else if ("wifi_bg".equals(temp)){
							hashMap.put("wifi_bg", xmlPullParser.nextText());
						} else if ("http_stream_mimes".equals(temp)){
							mimes = new HashMap<String, String>();
						} else if ("show_all_apps".equals(temp)){
							try{
								// Text that is not a number is ignored, leaving the key absent.
								hashMap.put(temp, Integer.valueOf(xmlPullParser.nextText()));
							} catch (Exception e){}
						}
						break;
					}
					case XmlPullParser.END_TAG: {
						temp = xmlPullParser.getName();
						if ("apps_en".equals(temp) || "apps_zh".equals(temp)){
							hashMap.put(temp, apps);
							apps = null;
						} else if ("wifis_setting".equals(temp)){
							hashMap.put(temp, wifis);
							wifis = null;
						} else if ("http_stream_mimes".equals(temp)){
							hashMap.put(temp, mimes);
							mimes = null;
						}
						break;
					}
					}
					eventCode = xmlPullParser.next();
				} catch(Exception e){
					e.printStackTrace();
					// A failure partway through returns the entries gathered so far rather than an
					// empty map.
					return hashMap;
				}
			}

		} catch (XmlPullParserException e) {
			// Reached when the parser cannot be created or given the stream, and the map is then
			// empty.
			e.printStackTrace();
		}
		return hashMap;
	}

}
