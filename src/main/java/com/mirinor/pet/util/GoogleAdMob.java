/*
 * mRewardedAd always holds the most recently requested rewarded ad. A fresh load starts at
 * start-up, after every close, after a failed show, and whenever ShowAd finds nothing loaded.
 * ShowAd answers Unity with the ad name it was given: OnRewardAdEarned when the reward is earned,
 * or OnRewardAdFailed when no ad is ready or showing fails. onCreate must run first, because
 * ShowAd reads mRewardedAd without a null check.
 */
package com.mirinor.pet.util;

import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.mirinor.pet.UnityPlayerActivity;

import tw.com.qualelio.meowatw.R;

// AdMob rewarded ads: one ad is loaded ahead; ShowAd shows it and tells Unity when the reward is earned or when no
// ad could be shown, then loads the next.
public class GoogleAdMob {

    private UnityPlayerActivity mActivity;
    private RewardedAd mRewardedAd;

    public void onCreate(UnityPlayerActivity activity) {
        mActivity = activity;
        MobileAds.initialize(activity);
        loadAd();
    }

    private void loadAd() {
        // A new RewardedAd replaces the previous one on every load. An ad already on screen keeps
        // the callback it was shown with.
        mRewardedAd = new RewardedAd(mActivity, mActivity.getString(R.string.admob_reward_ad_unit_id));
        mRewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // A failed load is only logged and not retried here. The next ShowAd then finds no
                // ad, reports failure to Unity, and loads again.
                Log.e("Unity", "GoogleAdMob rewarded ad failed to load: " + errorCode);
            }
        });
    }

    public void ShowAd(final String adName) {
        if (!mRewardedAd.isLoaded()) {
            Log.e("Unity", "GoogleAdMob no rewarded ad loaded for " + adName);
            mActivity.callbackToUnitySDKManager("OnRewardAdFailed", adName);
            loadAd();
            return;
        }
        mRewardedAd.show(mActivity, new RewardedAdCallback() {
            @Override
            public void onUserEarnedReward(RewardItem reward) {
                // Only this callback reports success, so an ad closed without earning the reward
                // sends nothing to Unity.
                mActivity.callbackToUnitySDKManager("OnRewardAdEarned", adName);
            }

            @Override
            public void onRewardedAdClosed() {
                loadAd();
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                mActivity.callbackToUnitySDKManager("OnRewardAdFailed", adName);
                loadAd();
            }
        });
    }
}
