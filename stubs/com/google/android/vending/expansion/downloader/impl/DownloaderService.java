// Stand-in for the APK expansion downloader library's DownloaderService: not served by any registry.
// The real service learns where to download the expansion file from the licence server's answer.
// The licence server refuses this app, so a started service ends in STATE_FAILED_UNLICENSED without
// downloading anything. It tells its current state to the client that registered through
// DownloaderServiceMarshaller's proxy, and again on every change, until that client unbinds.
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
    private static final String TAG = "DownloaderService";

    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClient;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClient = msg.replyTo;
                sendState();
            }
        }
    });

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // No licence, so no download location: the download fails at once.
        Log.w(TAG, "Licence refused, expansion file cannot be downloaded");
        mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
        sendState();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mClient = null;
        return false;
    }

    private void sendState() {
        if (mClient == null) {
            return;
        }
        Message msg = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
        msg.getData().putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, mState);
        try {
            mClient.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "Could not reach the client", e);
        }
    }
}
