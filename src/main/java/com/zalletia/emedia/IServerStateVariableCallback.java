/*
 * Player events that DlnaServer turns into AVTransport state-variable updates.
 */
package com.zalletia.emedia;

public interface IServerStateVariableCallback {
	public void durationChanged(int duration);

	public void pause();

	public void play();

	public void stop();
}
