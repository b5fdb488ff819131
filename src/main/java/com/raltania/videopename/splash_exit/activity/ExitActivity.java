/*
 * Shows an exit screen with a yes/no choice, a three-column grid of promoted apps, a banner ad and
 * an interstitial ad. On create it builds and loads the interstitial, shows the banner only when
 * Globals.CheckNet reports a connection, sets the grid layout, fills the grid, and wires the
 * buttons. Online, the exit list is requested through AppListJSONParser with this activity as the
 * AppListListener, and OnAppListReceivedExit stores a non-empty result in Globals.exitAppLists and
 * shows it. Offline, the grid is built from JSON saved under the "exit_json" preference. Yes
 * finishes with RESULT_OK, while No opens SecondActivity in a fresh task and shows the
 * interstitial if it has loaded.
 */
package com.raltania.videopename.splash_exit.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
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

public class ExitActivity extends AppCompatActivity implements
        AppListJSONParser.AppListListener {

    // Grid Layout Manager use for Grid layout
    private GridLayoutManager layoutManager;
    private RecyclerView rv_exit_apps;
    private AppLIstAdapterSplash objAppListAdapter;
    private AppListJSONParser objAppListJSONParser;
    private NetworkChangeReceiver mNetworkBroadcastReceiver;
    private PreferencesUtils pref;
    private AdView mAdView;

    private InterstitialAd mInterstitialAdMob;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);

        // The field must be assigned before loadAdmobAd runs, because loadAdmobAd reads
        // mInterstitialAdMob and would throw on null if these two lines were swapped.
        mInterstitialAdMob = showAdmobFullAd();
        loadAdmobAd();

        /*------------admob------------*/
        mAdView = (AdView) findViewById(R.id.adView);
        // The banner is requested only when online; offline it is set to GONE so it takes no space
        // in the layout.
        if (Globals.CheckNet(ExitActivity.this)) {

            mAdView.setVisibility(View.VISIBLE);

            showAdmobBanner();
        } else {
            mAdView.setVisibility(View.GONE);
        }

        // The parser and preferences are created before setNetworkdetail, which needs both. The
        // grid layout is set before any adapter is attached.
        objAppListJSONParser = new AppListJSONParser();
        pref = PreferencesUtils.getInstance(ExitActivity.this);
        rv_exit_apps = (RecyclerView) findViewById(R.id.rv_exit_apps);
        setRecyclerViewLayout();
        setNetworkdetail();
        bindView();
    }

    /*------------admob------------*/
    private void showAdmobBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Left empty, so the back key does nothing here and the screen can only be left through the
     * Yes or No buttons.
     */
    @Override
    public void onBackPressed() {

    }

    private void bindView() {

        ((TextView) findViewById(R.id.txt)).setText("");
        ((TextView) findViewById(R.id.tv_yes))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Reports RESULT_OK to an activity that started this one for a result,
                        // then closes the screen.
                        setResult(RESULT_OK);
                        finish();

                    }
                });
        ((TextView) findViewById(R.id.tv_no))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(ExitActivity.this, SecondActivity.class);
                        // NEW_TASK together with CLEAR_TASK discards the current task, so
                        // SecondActivity becomes the root and back from it does not return here.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        // Called after startActivity. When no ad has loaded yet, the tap only
                        // navigates.
                        showAdmobInterstitial();
                    }
                });

    }


    private void setRecyclerViewLayout() {

        // Tells the RecyclerView that its own size does not change with the adapter's contents,
        // which spares a relayout when items change.
        rv_exit_apps.setHasFixedSize(true);
        // Three columns, scrolling vertically, with items in normal (not reversed) order.
        layoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        rv_exit_apps.setLayoutManager(layoutManager);
    }

    private void setRecyclerView(ArrayList<AppList> lstAppLists) {

        rv_exit_apps.setVisibility(View.VISIBLE);
        // A new adapter is built on every call and replaces the one currently shown.
        objAppListAdapter = new AppLIstAdapterSplash(ExitActivity.this, lstAppLists);
        rv_exit_apps.setAdapter(objAppListAdapter);
    }

    /**
     * When online, the exit list is always requested. If Globals.splashAppLists already holds
     * items, they are shown at once; otherwise requestAppListExit is called a second time.
     */
    public void setNetworkdetail() {

        if (Globals.CheckNet(this)) {
            requestAppListExit();
            if (Globals.splashAppLists.size() > 0) {
                setRecyclerView(Globals.splashAppLists);
            } else {
                requestAppListExit();
            }
        } else {
            showMoreApps();
        }


    }


    private void requestAppListExit() {
        objAppListJSONParser.SelectAllAppsExit(ExitActivity.this, Globals.strURLExitHalf);
    }

    private void showMoreApps() {

        // When the saved string is null or empty, nothing is parsed and the grid keeps its current
        // state.
        String strResponse = pref.getPrefString("exit_json");
        if (!TextUtils.isEmpty(strResponse)) {
            try {
                JSONObject json = new JSONObject(strResponse);

                // getJSONArray throws when "data" is missing or is not an array. The catch below
                // then only logs, so no adapter is set.
                JSONArray jArray = json.getJSONArray("data");

                // For a saved value such as {"data":[]}, the length is 0, so no adapter is
                // attached.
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
        // A new receiver is registered on each resume and unregistered in onPause, keeping
        // registrations paired across the lifecycle.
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

    }

    @Override
    public void OnAppListReceivedExit(ArrayList<AppList> appMasters) {
        // A null or empty result is ignored, so the global list and the grid keep their previous
        // contents.
        if (appMasters != null && appMasters.size() > 0) {
            Globals.exitAppLists = appMasters;
            setRecyclerView(appMasters);
        }
    }

    /*------------admob------------*/
    private InterstitialAd showAdmobFullAd() {
        InterstitialAd admobInterstitialAd = new InterstitialAd(this);
        admobInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        admobInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdClosed() {
                // Loading a fresh ad after each close lets a later No tap show another
                // interstitial.
                loadAdmobAd();
            }

            @Override
            public void onAdOpened() {

            }
        });
        return admobInterstitialAd;
    }

    private void loadAdmobAd() {
        mInterstitialAdMob.loadAd(new AdRequest.Builder().build());
    }

    private void showAdmobInterstitial() {
        // The null and isLoaded checks make this a no-op until the ad has finished loading.
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }

}
