// Replacement for the Play expansion-file library (not served): what a client asks of the downloader service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /**
     * The library's interface also declares pause, continue and abort requests.
     */
    void onClientUpdated(Messenger clientMessenger);
}
