// Stand-in for the ad service's request, which is not rebuilt here: it only carries the test devices.
package com.google.android.gms.ads

class AdRequest private constructor(val testDevices: List<String>) {
    class Builder {
        private val testDevices = ArrayList<String>()

        fun addTestDevice(deviceId: String) = apply { testDevices.add(deviceId) }

        fun build() = AdRequest(testDevices)
    }
}
