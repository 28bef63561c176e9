package ads;

/**
 * Stands in for the rewarded-ad callback of the ad layer the other version of this app used (an ad
 * network wrapper that is not served). The stand-in AdProvider has no ad to show, so it only ever
 * calls onError.
 */
public interface AdCallback {
    void onRewardEarned();

    void onError();
}
