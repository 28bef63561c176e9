package com.google.android.gms.ads.reward;

/** Stand-in for the removed rewarded-video API of Google Mobile Ads: no ad service here. */
public interface RewardItem {
    String getType();

    int getAmount();
}
