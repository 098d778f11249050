/*
 * Reports an update check's outcome: update flag with server info, or an error message.
 */
package com.belnenex.update;

import com.belnenex.update.bean.ServerInfo;

public interface UpdateCallback {
	public void onReturned(boolean isUpdate, ServerInfo serverInfo);

	public void onError(String msg);
}
