package com.drasano;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET to the URL it is given, off the main thread. The answer is not read.
 */
public class URLConnectionTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... urls) {
        Log.v("SWaves API", "GET " + urls[0]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            Log.w("SWaves API", "Request failed: " + e);
        }
        return null;
    }
}
