// Stand-in for the APK expansion downloader library's client stub interface: not served by any
// registry. The client's end of the service connection (made by DownloaderClientMarshaller.CreateStub).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    /** Binds to the download service. */
    void connect(Context c);

    /** Unbinds from the download service. */
    void disconnect(Context c);

    /** The messenger the service sends state and progress messages to. */
    Messenger getMessenger();
}
