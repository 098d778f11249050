/*
 * Application object that holds one media callback and one server state callback for the whole
 * app; each setter replaces the earlier reference, and each getter returns null until its setter
 * has run.
 */
package com.zalletia.emedia;

import com.zalletia.remotedebug.RemoteDebugApplication;

/**
 * 回调接口管理类
 */
public class AppContext extends RemoteDebugApplication {
    private MediaCallback mIMediaCallback;

    private IServerStateVariableCallback mIServerStateVariableCallback;

    public void setCallback(MediaCallback mediaCallback) {
        this.mIMediaCallback = mediaCallback;
    }

    public MediaCallback getCallback() {
        return mIMediaCallback;
    }

    public void setServerCallback(IServerStateVariableCallback serverStateVariableCallback) {
        this.mIServerStateVariableCallback = serverStateVariableCallback;
    }

    public IServerStateVariableCallback getServerCallback() {
        return mIServerStateVariableCallback;
    }
}
