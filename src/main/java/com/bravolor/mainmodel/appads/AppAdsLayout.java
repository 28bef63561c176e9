package com.bravolor.mainmodel.appads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bravolor.mainmodel.helper.Helper;

/**
 * The card of one promoted app (the description panel fills its icon and texts). request() opens
 * the app: its web address, else the app itself when it is installed, else its store page;
 * close() takes the card away.
 */
public class AppAdsLayout extends LinearLayout {

    private AppItem appItem;

    public AppAdsLayout(Context context) {
        super(context);
    }

    public AppAdsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppAdsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAppItem(AppItem appItem) {
        this.appItem = appItem;
    }

    public void request() {
        if (appItem == null)
            return;
        Context context = getContext();
        if (!appItem.url.isEmpty()) {
            Helper.openLink(appItem.url, context);
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(appItem.packageId);
        if (launch != null) {
            context.startActivity(launch);
            return;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appItem.packageId)));
        } catch (ActivityNotFoundException e) {
            Helper.openLink("https://play.google.com/store/apps/details?id=" + appItem.packageId, context);
        }
    }

    public void close() {
        appItem = null;
        setVisibility(View.GONE);
    }
}
