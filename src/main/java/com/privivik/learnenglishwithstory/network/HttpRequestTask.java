/*
 * Runs one HTTP request in doInBackground and reports the outcome in onPostExecute. The error
 * field, set only on failure, decides which callback runs, so a failure is never confused with an
 * empty body. Without form fields the connection keeps its default GET.
 */
package com.privivik.learnenglishwithstory.network;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Fetches a URL off the main thread: a GET, or, given a list of maps, a POST of their entries as
 * form fields. The callback hears the body of an OK answer, or an error for anything else, on the
 * main thread.
 */
public class HttpRequestTask extends AsyncTask<Void, Void, String> {

    public interface HttpCallback {
        void onSuccess(String body);

        void onError(String message);
    }

    private final String url;
    private final HttpCallback callback;
    private final List<Map<String, Object>> formFields;
    /**
     * Written on the background thread and read in onPostExecute. AsyncTask makes writes done in
     * doInBackground visible there.
     */
    private String error;

    public HttpRequestTask(Activity activity, String url, HttpCallback callback) {
        this(activity, url, callback, null);
    }

    public HttpRequestTask(Activity activity, String url, HttpCallback callback, List<Map<String, Object>> formFields) {
        this.url = url;
        this.callback = callback;
        this.formFields = formFields;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // An empty list still sends a POST, with an empty body.
            if (formFields != null) {
                StringBuilder form = new StringBuilder();
                // All maps are flattened into one form in iteration order: [{a=1}, {b="x y"}]
                // gives a=1&b=x+y. A null value is sent as the text null.
                for (Map<String, Object> fields : formFields) {
                    for (Map.Entry<String, Object> field : fields.entrySet()) {
                        if (form.length() > 0) form.append('&');
                        form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
                    }
                }
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes("UTF-8"));
                }
            }
            // Any code but 200, even 201 or 204, counts as a failure.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + code;
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                // An empty body has no token, so it is returned as "" instead of calling next,
                // which would throw.
                return scanner.hasNext() ? scanner.next() : "";
            }
        } catch (IOException e) {
            // This also covers a malformed URL, since MalformedURLException is an IOException.
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String body) {
        if (error == null) {
            callback.onSuccess(body);
        } else {
            callback.onError(error);
        }
    }
}
