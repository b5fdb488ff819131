/*
 * Calls setNetworkdetail on the activity it was built with whenever a broadcast arrives, but only
 * when that activity is a SplashResponceActivity or an ExitActivity; other contexts are ignored.
 * The intent is not read, so every broadcast it is registered for triggers a refresh.
 */
package com.raltania.videopename.splash_exit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltania.videopename.splash_exit.activity.ExitActivity;
import com.raltania.videopename.splash_exit.activity.SplashResponceActivity;

/**
 * Reads the app grid of the activity that registered it again whenever the network changes.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * The context passed to onReceive is not used.
     */
    private final Context activity;

    public NetworkChangeReceiver(Context activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity instanceof SplashResponceActivity) {
            ((SplashResponceActivity) activity).setNetworkdetail();
        } else if (activity instanceof ExitActivity) {
            ((ExitActivity) activity).setNetworkdetail();
        }
    }
}
