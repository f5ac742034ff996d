// Stand-in for AdMob's rewarded video ad (see com.google.android.gms.ads.AdRequest).
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/**
 * Unlike AdMob's interface, this one declares no isLoaded method.
 */
public interface RewardedVideoAd {
    RewardedVideoAdListener getRewardedVideoAdListener();

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    void show();

    void pause(Context context);

    void resume(Context context);

    void destroy(Context context);
}
