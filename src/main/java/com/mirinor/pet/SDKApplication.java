/*
 * A single FuseSDKApplication lives for the whole process, and getInstance reaches it. The base
 * class runs first on attach and create, but last on terminate.
 */
package com.mirinor.pet;

import android.app.Application;
import android.content.Context;

// The app's Application: holds the channel listener and forwards the application's lifecycle to it.
public class SDKApplication extends Application {

    private static final FuseSDKApplication sListener = new FuseSDKApplication();

    public static FuseSDKApplication getInstance() {
        return sListener;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Called after super, so the listener gets a base context that is already attached.
        sListener.onProxyApplicationAttachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sListener.onProxyApplicationCreate(this);
    }

    @Override
    public void onTerminate() {
        // The listener is told before super.onTerminate, the reverse of the start-up order.
        sListener.onProxyApplicationTerminate(this);
        super.onTerminate();
    }
}
