// Stand-in for AdMob's reward (see com.google.android.gms.ads.AdRequest): no ad plays, so none is given.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
