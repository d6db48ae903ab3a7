// Stand-in for the ad service's interstitial, which is not rebuilt here: a load fills at once, and a
// shown ad "closes" as soon as the main looper runs, with no ad drawn and no network.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        // Fills at once with no onAdLoaded call; the real load is asynchronous and reports
        // onAdLoaded.
        isLoaded = true
    }

    /**
     * Unloads the ad; after show() has returned, tells the listener set by then that the ad
     * opened, was seen and closed, as a real interstitial closes only when the user closes it.
     */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        Handler(Looper.getMainLooper()).post {
            adListener?.run {
                onAdOpened()
                onAdImpression()
                onAdClosed()
            }
        }
    }
}
