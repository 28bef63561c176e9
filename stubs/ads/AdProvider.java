package ads;

import android.view.View;

/**
 * Stands in for a banner and interstitial ad of the ad layer the other version of this app used
 * (an ad network wrapper that is not served). No ad service is rebuilt: nothing is ever loaded or
 * shown, isLoaded stays false, there is no banner view and the listener is never called.
 */
public class AdProvider {

    public void initialize() {
    }

    public void loadAd() {
    }

    public void refresh() {
    }

    public void setListener(AdListener listener) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** No banner exists, so there is no view to add. */
    public View getView() {
        return null;
    }

    /** No interstitial is loaded, so none is shown and the callback is not called. */
    public void showInterstitial(InterstitialCallback callback) {
    }

    /** Rewarded ads: nothing is loaded. */
    public void load() {
    }

    /** No rewarded ad is ever ready, so the callback hears an error and no reward. */
    public void show(AdCallback callback) {
        if (callback != null) {
            callback.onError();
        }
    }
}
