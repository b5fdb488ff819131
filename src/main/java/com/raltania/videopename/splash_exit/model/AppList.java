/*
 * Plain holder for one feed entry, filled from the "app_name", "app_image" and "app_url" keys;
 * missing keys arrive as empty strings.
 */
package com.raltania.videopename.splash_exit.model;

/**
 * One app of a feed: its name, image address and store URL.
 */
public class AppList {

    private String appName;
    private String appImage;
    private String appUrl;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppImage() {
        return appImage;
    }

    public void setAppImage(String appImage) {
        this.appImage = appImage;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }
}
