// Stand-in for the ad service's listener, which is not rebuilt here: the callbacks that the app overrides.
package com.google.android.gms.ads

open class AdListener {
    open fun onAdClosed() {}

    open fun onAdClicked() {}

    open fun onAdImpression() {}

    open fun onAdOpened() {}
}
