/*
 * Gives an Activity-bound helper for three jobs: checking for a connected network, reading and
 * writing int and string values in a private preference store, and showing a custom toast. Each
 * preference method fetches the store again through the activity. It keeps the store and its
 * editor in static fields, which all instances share and each call overwrites.
 */
package com.privivik.learnenglishwithstory.dict;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.privivik.learnenglishwithstory.R;

public class AppUtils {
    private Activity activity;
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;


    public AppUtils(Activity activity) {
        this.activity = activity;

    }

    /**
     * Returns 1 when an active network exists and reports itself connected. It returns 0 when
     * there is none or it is not connected, and any exception on the way is logged and also gives
     * 0.
     */
    public int isNetworkAvailable() {
        int isConnected = 0;
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                isConnected = 1;
            }
        } catch (Exception e) {
            Log.v("error", e.toString());
            isConnected = 0;
        }
        return isConnected;
    }

    public int getIntPref(String key, int defaultValue) {
        // The store is named after the package, so every instance for this app reads the same
        // file; defaultValue comes back when the key was never written.
        preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultValue);
    }

    public String getStringPref(String key) {
        preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // Returns null when the key was never written, so callers must handle a missing value.
        return preferences.getString(key, null);
    }

    public void putStringPref(String key, String value) {
        preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously before returning, so a read right after sees the new value;
        // its boolean result is ignored.
        editor.commit();
    }

    public void showToast(String message) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflates the toast layout, passing the activity's toast_layout_root view as parent, then
        // puts the message into its text view.
        View layout = inflater.inflate(R.layout.toast,
                activity.findViewById(R.id.toast_layout_root));

        TextView text = layout.findViewById(R.id.text);
        text.setText(message);

        Toast toast = new Toast(activity.getApplicationContext());
        // Centered horizontally with zero offsets and shown for the long duration.
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    public void putIntPref(String key, int value) {
        preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }
}
