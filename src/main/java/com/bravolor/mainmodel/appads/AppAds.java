package com.bravolor.mainmodel.appads;

/**
 * The maker's list of other apps, as the pages see the outcome of an update.
 */
public class AppAds {

    public enum AppAdsResultEnum {SUCCESS, NO_INTERNET, NO_NEW_APPS, ERROR}

    /** Outcome of one update; showToast asks the page to tell the user about it. */
    public static class AppAdsResult {
        public AppAdsResultEnum result;
        public boolean showToast;

        public AppAdsResult(AppAdsResultEnum result, boolean showToast) {
            this.result = result;
            this.showToast = showToast;
        }
    }
}
