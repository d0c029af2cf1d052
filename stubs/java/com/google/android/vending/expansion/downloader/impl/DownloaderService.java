// Replacement for the Play expansion-file library's DownloaderService (not served). A started download begins with
// the licence check against Google Play's licence server; that server is not here and its stand-in refuses every
// check, so the download ends in STATE_FAILED_UNLICENSED. A connected client is told the state and the progress.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClientMessenger;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClientMessenger = msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
                sendToClient();
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the licence server's stand-in refuses the check for getPublicKey()/getSALT()
        mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
        sendToClient();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void sendToClient() {
        if (mClientMessenger == null) {
            return;
        }
        Message state = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
        state.getData().putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, mState);
        Message progress = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS);
        // nothing is downloaded before the licence gives the file's size: 0 of 0 bytes
        progress.getData().putLong(DownloaderClientMarshaller.PARAM_OVERALL_TOTAL, 0);
        progress.getData().putLong(DownloaderClientMarshaller.PARAM_OVERALL_PROGRESS, 0);
        try {
            mClientMessenger.send(state);
            mClientMessenger.send(progress);
        } catch (RemoteException e) {
            Log.e("DownloaderService", "sendToClient", e);
        }
    }
}
