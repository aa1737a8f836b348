// Stand-in for the Google Mobile Ads SDK's reward of a watched video. The app reads nothing
// from it (it credits its own amount), so it carries nothing.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
