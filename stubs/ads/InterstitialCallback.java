package ads;

/**
 * Stands in for the interstitial callback of the ad layer the other version of this app used;
 * onSuccess would follow a shown interstitial, which the stand-in never shows.
 */
public interface InterstitialCallback {
    void onSuccess();
}
