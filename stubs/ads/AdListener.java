package ads;

/**
 * Stands in for the banner callbacks of the ad layer the other version of this app used (an ad
 * network wrapper that is not served). The stand-in AdProvider never calls them.
 */
public interface AdListener {
    void onAdClicked();

    void onAdFailed(int errorCode);

    void onAdLoaded();

    void onAdHidden();
}
