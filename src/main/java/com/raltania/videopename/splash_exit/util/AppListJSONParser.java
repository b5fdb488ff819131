/*
 * Downloads a feed on a new thread and parses its "data" array into AppList objects. Back on the
 * main thread it stores the raw text under a preference key, copies a non-empty "ac_link" and
 * "privacy_link" into Globals, and passes the list to the context. SelectAllApps and
 * SelectAllAppsExit differ only in the preference key and in which listener method they call. An
 * IOException or JSONException is logged on the worker thread before anything is posted.
 */
package com.raltania.videopename.splash_exit.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.raltania.videopename.splash_exit.global.Globals;
import com.raltania.videopename.splash_exit.model.AppList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Fetches an app feed off the main thread, caches its JSON in preferences and hands the parsed
 * "data" list back to the calling activity on the main thread. A failed fetch changes nothing.
 */
public class AppListJSONParser {

    public interface AppListListener {
        void OnAppListReceived(ArrayList<AppList> appMasters);

        void OnAppListReceivedExit(ArrayList<AppList> appMasters);
    }

    public void SelectAllApps(Context context, String url) {
        selectApps(context, url, "splash1_json", false);
    }

    public void SelectAllAppsExit(Context context, String url) {
        selectApps(context, url, "exit_json", true);
    }

    private void selectApps(final Context context, final String url, final String prefKey,
                            final boolean exit) {
        // The handler is bound to the main looper, so the posted block runs on the UI thread
        // whichever thread called this.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String strResponse = download(url);
                    // Parsing happens off the main thread; a body that is not JSON, or one without
                    // a "data" array, throws before anything is posted.
                    final JSONObject json = new JSONObject(strResponse);
                    final ArrayList<AppList> appList =
                            SetAppListPropertiesFromJSONArray(json.getJSONArray("data"));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The cache is written only after a complete parse, so only text that
                            // held a "data" array is stored.
                            PreferencesUtils.getInstance(context).setPrefString(prefKey, strResponse);
                            // optString returns "" for a missing key, so an absent link leaves the
                            // previous Globals value in place.
                            if (!TextUtils.isEmpty(json.optString("ac_link"))) {
                                Globals.accountLink = json.optString("ac_link");
                            }
                            if (!TextUtils.isEmpty(json.optString("privacy_link"))) {
                                Globals.privacyPolicy = json.optString("privacy_link");
                            }
                            // The context must implement AppListListener; the cast happens on the
                            // main thread.
                            AppListListener listener = (AppListListener) context;
                            if (exit) {
                                listener.OnAppListReceivedExit(appList);
                            } else {
                                listener.OnAppListReceived(appList);
                            }
                        }
                    });
                } catch (IOException | JSONException e) {
                    Log.e("AppListJSONParser", "Feed " + url + " not read: " + e);
                }
            }
        }).start();
    }

    private static String download(String url) throws IOException {
        // An HTTP error status makes getInputStream throw IOException, which selectApps catches
        // and logs.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    public ArrayList<AppList> SetAppListPropertiesFromJSONArray(JSONArray jArray) throws JSONException {
        ArrayList<AppList> appList = new ArrayList<>();
        // An empty array yields an empty list, and that list is still delivered to the listener.
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jsonApp = jArray.getJSONObject(i);
            AppList app = new AppList();
            app.setAppName(jsonApp.optString("app_name"));
            app.setAppImage(jsonApp.optString("app_image"));
            app.setAppUrl(jsonApp.optString("app_url"));
            appList.add(app);
        }
        return appList;
    }
}
