package com.sellenia.wamp.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One app in the share list: its name and icon, the intent that shares through it, and its place
 * in the list (lower comes first).
 */
public class ShareItem {

    private Drawable appIcon;
    private String appName;
    private Intent intent;
    private int position;

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
