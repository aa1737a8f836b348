// Stand-in for the Google Mobile Ads SDK's entry point (the old rewarded video API).
// Its rewarded video ad always has an ad: loadAd reports it loaded at once, and show() runs
// the whole viewing at once: opened, started, completed, rewarded, closed.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class MobileAds {

    private MobileAds() {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new StandInRewardedVideoAd();
    }

    private static final class StandInRewardedVideoAd implements RewardedVideoAd {
        private RewardedVideoAdListener listener;
        private boolean loaded;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        /**
         * Ignores adUnitId and request, where the SDK fetches an ad for that unit over the
         * network.
         */
        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            loaded = true;
            if (listener != null) {
                listener.onRewardedVideoAdLoaded();
            }
        }

        // Shows the loaded ad once; without a loaded ad it does nothing.
        @Override
        public void show() {
            if (!loaded || listener == null) {
                return;
            }
            loaded = false;
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
            listener.onRewardedVideoCompleted();
            listener.onRewarded(new RewardItem() {
            });
            listener.onRewardedVideoAdClosed();
        }
    }
}
