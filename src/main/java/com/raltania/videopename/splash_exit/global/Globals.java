package com.raltania.videopename.splash_exit.global;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltania.videopename.splash_exit.model.AppList;

import java.util.ArrayList;

/**
 * Feed addresses, links and app lists shared by the landing and exit screens.
 */
public class Globals {

    // The feeds are served by the stand-in under stubs/feeds on this machine (see README).
    public static String strURLSplashHalf = "http://localhost:8765/splash.json";
    public static String strURLExitHalf = "http://localhost:8765/exit.json";

    public static String accountLink = "";
    public static String privacyPolicy = "";

    public static ArrayList<AppList> splashAppLists = new ArrayList<>();
    public static ArrayList<AppList> exitAppLists = new ArrayList<>();

    public static boolean CheckNet(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
