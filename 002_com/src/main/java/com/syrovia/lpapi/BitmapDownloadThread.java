/*
 * Downloads an image with an HTTP GET on its own thread and hands the decoded bitmap back through
 * slot 0 of the shared array. However run ends, whether with success, a non-200 reply or an
 * exception, it calls notifyAll on that array.
 */
package com.syrovia.lpapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class BitmapDownloadThread extends Thread
{
    private String url;
    /**
     * The result holder: slot 0 receives the bitmap, and the array itself is the monitor that is
     * notified when run ends.
     */
    private Bitmap[] bitmaps;

    public BitmapDownloadThread(BitmapJobRenderer renderer, String url, Bitmap[] bitmaps) {
        this.url = url;
        this.bitmaps = bitmaps;
    }

    @Override
    public final void run() {
        InputStream inputStream = null;
        try {
            URL newURL = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) newURL.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000);
            // Only a 200 reply is decoded; any other status leaves bitmaps[0] untouched, and
            // decodeStream yields null for data it cannot decode.
            if (connection.getResponseCode() == 200) {
                inputStream = connection.getInputStream();
                bitmaps[0] = BitmapFactory.decodeStream(inputStream);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // wake up the thread waiting for the download result
        synchronized (bitmaps) {
            bitmaps.notifyAll();
        }
    }
}
