/*
 * Gives a client bound to MIBDownloadService direct access to that service object through
 * getService.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.os.Binder;

/**
 * Hands the bound service to its clients.
 */
public class DownloadBinder extends Binder {

    private final MIBDownloadService mService;

    public DownloadBinder(MIBDownloadService service) {
        mService = service;
    }

    public MIBDownloadService getService() {
        return mService;
    }
}
