/*
 * Ad helpers for subclasses. Each native slot gets a fresh request. The interstitial is created
 * once, reloaded on demand and shown only after an ad has finished loading.
 */
package com.torredor.fast.activity

import android.support.v7.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.NativeExpressAdView

/**
 * Base of the app's screens: loads the native ad slots and the interstitial.
 */
open class BaseActivity : AppCompatActivity() {
    private var interstitialAd: InterstitialAd? = null

    fun loadAndShowNativeAds(adViews: Array<NativeExpressAdView>) {
        for (adView in adViews) adView.loadAd(AdRequest.Builder().build())
    }

    /**
     * Requests the next interstitial; isFirstLoad creates the ad object the first time.
     */
    fun loadInterstitialAds(isFirstLoad: Boolean) {
        // Until a call passes true, interstitialAd stays null, so later loads and shows do
        // nothing.
        if (isFirstLoad) interstitialAd = InterstitialAd(this)
        interstitialAd?.loadAd(AdRequest.Builder().build())
    }

    fun showInterstitialAds() {
        if (interstitialAd?.isLoaded == true) interstitialAd!!.show()
    }
}
