// Stand-in for the APK expansion downloader library's DownloaderServiceMarshaller: not served by any
// registry. CreateProxy wraps the download service's messenger; onClientUpdated tells the service
// which messenger to send the client's state and progress messages to.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
    /** Client to service: replyTo is the client's messenger. */
    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

    public static Proxy CreateProxy(Messenger service) {
        return new Proxy(service);
    }

    public static class Proxy {
        private final Messenger mService;

        Proxy(Messenger service) {
            mService = service;
        }

        public void onClientUpdated(Messenger clientMessenger) {
            Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
            msg.replyTo = clientMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                Log.e("DownloaderService", "Could not reach the download service", e);
            }
        }
    }
}
