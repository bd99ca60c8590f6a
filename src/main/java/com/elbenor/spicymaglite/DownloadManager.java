/*
 * Starts issue downloads for an activity: each request creates a fresh DownloadFileAsync bound to
 * the activity given to the constructor and executes it with the pack name.
 */
package com.elbenor.spicymaglite;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

public class DownloadManager {

    private Context c = SpicyMag.getAppContext();
    private File fileDir = c.getFilesDir();
    private String PATH = fileDir.toString();

    private Activity viewStoreActivity;
    private Activity actv;

    private URLConnection ucon;

    public DownloadManager(Activity activity) {
        viewStoreActivity = activity;
    }

    /**
     * fileURL is not used; the task builds the download URL from fileName alone.
     */
    public void DownloadFromUrl(String fileURL, String fileName) throws IOException {
        startDownload(fileName);
    }

    private void startDownload(String fileNameStr) {
        DownloadFileAsync dlasync = new DownloadFileAsync(viewStoreActivity);
        dlasync.execute(fileNameStr);
    }
}
