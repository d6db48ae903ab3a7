/*
 * Keeps one app-wide interstitial ad, loads it at setup and reloads it after each close, and uses
 * it to gate screen changes. initialize must run first, because interstitialAd is lateinit and any
 * member that touches it before then throws. showAdThenStart either starts the target screen at
 * once or shows the ad and starts the target later, while countAndShow shows the ad based on a
 * call count.
 */
package com.welvavio.exercise

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.yandex.metrica.YandexMetrica

object AdManager {

    private var testMode = false
    private var testDeviceId = "YOUR_TEST_DEVICE_ID"
    lateinit var interstitialAd: InterstitialAd
    /**
     * Counts calls since the last show. With the > 4 check, the first show happens on the 6th
     * countAndShow call. The counter then resets to 0 and is incremented to 1, so each later show
     * comes on every 5th call.
     */
    private var showCounter = 0

    fun initialize(activity: Activity) {
        interstitialAd = InterstitialAd(activity)
        interstitialAd.adUnitId = activity.getString(R.string.AdmobFullScreenAdsID)
        loadAd()
        interstitialAd.adListener = AdCloseListener()
    }

    fun showAdThenStart(intent: Intent, context: Context) {
        if (interstitialAd.isLoaded ) {
            interstitialAd.show()
            // Replacing the listener moves startActivity into onAdClosed, so the target screen
            // opens only after the user dismisses the ad, and the ad is reloaded for next time.
            interstitialAd.adListener = AdCloseStartListener(context, intent)
        } else { //if ad is not loaded yet
            context.startActivity(intent)
        }
    }

    private fun loadAd() {
        if (testMode) {
            interstitialAd.loadAd(AdRequest.Builder().addTestDevice(testDeviceId).build())
        } else {
            interstitialAd.loadAd(AdRequest.Builder().build())
        }
    }

    fun countAndShow() {
        if(showCounter > 4) {
            interstitialAd.show()
            showCounter = 0
        }
        showCounter++
    }

    class AdCloseStartListener(private val context: Context, private val intent: Intent):
            AdListener() {
        override fun onAdClosed() {
            super.onAdClosed()
            AdManager.loadAd()
            context.startActivity(intent)
        }
    }

    class AdCloseListener: AdListener() {
        override fun onAdClicked() {
            YandexMetrica.reportEvent("Ad Clicked")
            super.onAdClicked()
        }

        override fun onAdImpression() {
            YandexMetrica.reportEvent("Ad Showed")
            super.onAdImpression()
        }

        override fun onAdOpened() {
            YandexMetrica.reportEvent("Ad Opened")
            super.onAdOpened()
        }

        override fun onAdClosed() {
            super.onAdClosed()
            AdManager.loadAd()
        }
    }
}
