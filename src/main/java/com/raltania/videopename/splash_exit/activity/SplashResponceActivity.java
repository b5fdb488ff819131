/*
 * Shows a three-column grid of promoted apps and a start button that opens SecondActivity. Online,
 * it requests the splash list. It also requests the exit list when Globals.exitAppLists is empty,
 * so that list is already in Globals for later use. Both callbacks store non-empty results in
 * Globals, and only the splash list is displayed. Offline, the grid and the Globals account and
 * privacy links come from JSON saved under the "splash1_json" preference. A NetworkChangeReceiver
 * is registered in onResume and unregistered in onPause.
 */
package com.raltania.videopename.splash_exit.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;

import com.raltania.videopename.R;
import com.raltania.videopename.adapter.AppLIstAdapterSplash;
import com.raltania.videopename.splash_exit.global.Globals;
import com.raltania.videopename.splash_exit.model.AppList;
import com.raltania.videopename.splash_exit.receiver.NetworkChangeReceiver;
import com.raltania.videopename.splash_exit.util.AppListJSONParser;
import com.raltania.videopename.splash_exit.util.PreferencesUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashResponceActivity extends AppCompatActivity implements AppListJSONParser.AppListListener {

    private GridLayoutManager layoutManager;
    private RecyclerView rvSplashApps;
    private GridView rvList;
    private AppListJSONParser objAppListJSONParser;
    private AppLIstAdapterSplash objAppListAdapter;
    private BroadcastReceiver mNetworkBroadcastReceiver;
    private PreferencesUtils pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_responce);

        objAppListJSONParser = new AppListJSONParser();
        pref = PreferencesUtils.getInstance(SplashResponceActivity.this);
        rvSplashApps = (RecyclerView) findViewById(R.id.rv_splash_apps);
        setRecyclerViewLayout();
        setNetworkdetail();
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No intent flags are set, so this activity stays on the back stack beneath
                // SecondActivity.
                startActivity(new Intent(SplashResponceActivity.this, SecondActivity.class));
            }
        });
    }

    private void setRecyclerViewLayout() {

        rvSplashApps.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        rvSplashApps.setLayoutManager(layoutManager);
    }

    private void setRecyclerView(ArrayList<AppList> lstAppLists) {

        rvSplashApps.setVisibility(View.VISIBLE);
        objAppListAdapter = new AppLIstAdapterSplash(SplashResponceActivity.this, lstAppLists);
        rvSplashApps.setAdapter(objAppListAdapter);
    }

    public void setNetworkdetail() {

        if (Globals.CheckNet(this)) {
            requestAppList();
            // A size of zero means no exit list has arrived yet in this process, so it is fetched
            // now.
            if (Globals.exitAppLists.size() <= 0) {
                requestAppListExit();
            }
            // A splash list already held in Globals is shown immediately. If none is held, the
            // list is requested a second time.
            if (Globals.splashAppLists.size() > 0) {
                setRecyclerView(Globals.splashAppLists);
            } else {
                requestAppList();
            }
        } else {
            showMoreApps();
        }


    }

    private void requestAppList() {
        objAppListJSONParser.SelectAllApps(SplashResponceActivity.this, Globals.strURLSplashHalf);
    }

    private void requestAppListExit() {
        objAppListJSONParser.SelectAllAppsExit(SplashResponceActivity.this, Globals.strURLExitHalf);
    }

    private void showMoreApps() {

        String strResponse = pref.getPrefString("splash1_json");
        if (!TextUtils.isEmpty(strResponse)) {
            try {
                JSONObject json = new JSONObject(strResponse);

                // optString returns an empty string for a missing key, so the isEmpty test is what
                // keeps the existing Globals values when a link is absent.
                if (json.optString("ac_link") != null && !TextUtils.isEmpty(json.optString("ac_link"))) {
                    Globals.accountLink = json.optString("ac_link");
                }
                if (json.optString("privacy_link") != null && !TextUtils.isEmpty(json.optString("privacy_link"))) {
                    Globals.privacyPolicy = json.optString("privacy_link");
                }

                // The links are copied before this call. If "data" is missing and a JSONException
                // is thrown, those values stay set and only the grid is skipped.
                JSONArray jArray = json.getJSONArray("data");

                if (jArray.length() != 0) {

                    ArrayList<AppList> appList = objAppListJSONParser.SetAppListPropertiesFromJSONArray(jArray);
                    setRecyclerView(appList);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNetworkBroadcastReceiver = new NetworkChangeReceiver(this);
        registerReceiver(mNetworkBroadcastReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mNetworkBroadcastReceiver);
    }

    @Override
    public void OnAppListReceived(ArrayList<AppList> appMasters) {
        // Only a non-empty result replaces the global splash list and the grid.
        if (appMasters != null && appMasters.size() > 0) {
            Globals.splashAppLists = appMasters;
            setRecyclerView(appMasters);
        }
    }

    @Override
    public void OnAppListReceivedExit(ArrayList<AppList> appMasters) {
        // The exit list is only cached here for another screen and is never displayed.
        if (appMasters != null && appMasters.size() > 0) {
            Globals.exitAppLists = appMasters;
        }
    }

    @Override
    public void onBackPressed() {
        // Keeps the default back behaviour, which closes this screen.
        super.onBackPressed();
    }
}
