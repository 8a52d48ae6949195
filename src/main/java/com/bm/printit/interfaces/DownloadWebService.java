/*
 * Listener for a download that yields a response string or fails.
 */
package com.bm.printit.interfaces;

public interface DownloadWebService {

    void downloadComplete(String response);

    void downloadFailed();
}
