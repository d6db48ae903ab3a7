package com.welvavio.exercise

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.ads.c_2
import com.google.android.gms.ads.h
import com.yandex.metrica.YandexMetrica

/**
 * State is shared by all screens. initialize must run first, because reading the lateinit
 * interstitialAd earlier throws UninitializedPropertyAccessException.
 */
object AdManager {

    private var testMode = false
    private var testDeviceId: String
    lateinit var interstitialAd: h
    private var showCounter = 0

    init {
        testDeviceId = "YOUR_TEST_DEVICE_ID"
    }

    fun initialize(activity: Activity) {
        interstitialAd = h(activity)
        interstitialAd.ˊ(activity.getString(R.string.AdmobFullScreenAdsID))
        loadAd()
        interstitialAd.ˊ(AdCloseListener())
    }

    fun showAdThenStart(intent: Intent, context: Context) {
        if (interstitialAd.ˊ() ) {
            interstitialAd.ˋ()
            // Once an ad is showing, the next screen opens only when the ad closes.
            interstitialAd.ˊ(AdCloseStartListener(context, intent))
        } else { //if ad is not loaded yet
            context.startActivity(intent)
        }
    }

    private fun loadAd() {
        if (testMode) {
            interstitialAd.ˊ(c_2.a_2().ˋ(testDeviceId).ˊ())
        } else {
            interstitialAd.ˊ(c_2.a_2().ˊ())
        }
    }

    /**
     * The check runs before the increment. The first show comes on the sixth call, and after the
     * reset to 0 and increment to 1, later shows come every fifth call.
     */
    fun countAndShow() {
        if(showCounter > 4) {
            interstitialAd.ˋ()
            showCounter = 0
        }
        showCounter++
    }

    class AdCloseStartListener(private val context: Context, private val intent: Intent):
            com.google.android.gms.ads.a_2() {
        override fun ˎ() {
            super.ˎ()
            // Reloads first, so another ad can be ready by the next navigation.
            AdManager.loadAd()
            context.startActivity(intent)
        }
    }

    class AdCloseListener: com.google.android.gms.ads.a_2() {
        override fun ᐝ() {
            YandexMetrica.reportEvent("Ad Clicked")
            super.ᐝ()
        }

        override fun ʻ() {
            YandexMetrica.reportEvent("Ad Showed")
            super.ʻ()
        }

        override fun ˋ() {
            YandexMetrica.reportEvent("Ad Opened")
            super.ˋ()
        }

        override fun ˎ() {
            super.ˎ()
            AdManager.loadAd()
        }
    }
}
