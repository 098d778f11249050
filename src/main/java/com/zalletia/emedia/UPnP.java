/*
 * Wraps a native UPnP engine. The constructor creates a native context, and each instance method
 * passes that context's handle to its matching native call. Callers set state variables and icons,
 * start the engine with a MediaCallback and stop it later, while isRunned and getPort query it.
 * Two static helpers convert between whole seconds and HH:MM:SS text.
 */
package com.zalletia.emedia;

public class UPnP {
	// Load JNI
	static {
		// The library is loaded by absolute path when the class is first initialized, so it must
		// already exist there before any use.
		System.load("/data/data/com.zalletia.emedia/app_libs/libedlna.so");
	}

	/**
	 * Opaque handle returned by nativeInit; being final, each instance stays tied to one native
	 * context for its lifetime.
	 */
	private final long m_lEDLNANI;

	public UPnP(String FriendlyName, String deviceUDN, int port) {
		m_lEDLNANI = nativeInit(FriendlyName, deviceUDN, port);
	}

	/**
	 * Splits whole seconds into hours, minutes and seconds and pads each below 10 with a zero:
	 * 3725 gives 1, 2 and 5, so "01:02:05"; hours above 99 print with more digits.
	 */
	public static String toTimeString(long lPosition) {

		long hour = lPosition / 3600;
		long minute = lPosition % 3600 / 60;
		long second = lPosition - minute * 60 - hour * 3600;

		return ((hour < 10) ? "0" : "") + hour + ":"
				+ ((minute < 10) ? "0" : "") + minute + ":"
				+ ((second < 10) ? "0" : "") + second;
	}

	/**
	 * Needs at least three colon-separated fields; the seconds field is parsed as a float and
	 * truncated, so "01:02:05.9" gives 3600 + 120 + 5 = 3725.
	 */
	public static int fromTimeString(String strPosition) {

		String[] TimeStrings = strPosition.split(":");

		return Integer.valueOf(TimeStrings[0]) * 3600
				+ Integer.valueOf(TimeStrings[1]) * 60
				+ Float.valueOf(TimeStrings[2]).intValue();
	}

	public int setStateVariable(String name, String Variable, String Value) {
		return nativeSetStateVariable(m_lEDLNANI, name, Variable, Value);
	}

	public int addIcon(String Icon) {
		return nativeAddIcon(m_lEDLNANI, Icon);
	}

	public boolean isRunned() {
		return nativeIsRunned(m_lEDLNANI);
	}

	public int start(MediaCallback aCallback) {
		return nativeStart(m_lEDLNANI, aCallback);
	}

	public int getPort() {
		return nativeGetPort(m_lEDLNANI);
	}

	public int stop() {
		return nativeStop(m_lEDLNANI);
	}

	@Override
	protected void finalize() throws Throwable {

		// Any exception from the native release is swallowed so that super.finalize still runs.
		try {
			nativeUninit(m_lEDLNANI);
		} catch (Exception e) {
		}
		super.finalize();
	}

	private native long nativeInit(String FriendlyName, String deviceUDN,
			int port);

	private native int nativeUninit(long lContext);

	private native int nativeSetStateVariable(long lContext, String name,
			String Variable, String Value);

	private native int nativeAddIcon(long lContext, String Icon);

	private native boolean nativeIsRunned(long lContext);

	private native int nativeStart(long lContext, MediaCallback aCallback);

	private native int nativeGetPort(long lContext);

	private native int nativeStop(long lContext);
}
