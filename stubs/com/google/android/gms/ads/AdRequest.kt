// Stand-in for the ad service's request, which is not rebuilt here: the stand-in's loads need nothing from it.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        /**
         * Ignores the device id, which the real builder registers for test ads.
         */
        fun addTestDevice(deviceId: String) = this

        fun build() = AdRequest()
    }
}
