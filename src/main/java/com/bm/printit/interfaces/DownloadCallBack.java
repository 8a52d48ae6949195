/*
 * Reports once per download whether it succeeded; both downloaders call it.
 */
package com.bm.printit.interfaces;

public interface DownloadCallBack {
    void downloadComplited(boolean isSuccess);
}
