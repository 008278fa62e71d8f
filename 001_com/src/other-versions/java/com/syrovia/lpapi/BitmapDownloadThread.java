/*
 * Fetches an image with HTTP GET on its own thread and decodes it into bitmaps[0]; the same array
 * is the monitor that a waiting thread sleeps on. After the attempt, whether it succeeded or not,
 * run wakes every waiter on the array. On a non-200 reply or any exception the slot keeps its
 * earlier value, so the waiter has to check it.
 */
package com.syrovia.lpapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class BitmapDownloadThread extends Thread {
    private String url;
    private Bitmap[] bitmaps;

    public BitmapDownloadThread(ImageDownloader owner, String url, Bitmap[] bitmaps) {
        this.url = url;
        this.bitmaps = bitmaps;
    }

    @Override
    public final void run() {
        InputStream in = null;

        try {
            URL realUrl = new URL(this.url);
            HttpURLConnection httpUrl = (HttpURLConnection) realUrl.openConnection();
            httpUrl.setRequestMethod("GET");
            httpUrl.setConnectTimeout(30000);
            // Only status 200 is decoded; every other status leaves the slot unchanged.
            if (httpUrl.getResponseCode() == 200) {
                in = httpUrl.getInputStream();
                this.bitmaps[0] = BitmapFactory.decodeStream(in);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // 通知等待下载结果的线程
        synchronized(this.bitmaps) {
            this.bitmaps.notifyAll();
        }
    }
}
