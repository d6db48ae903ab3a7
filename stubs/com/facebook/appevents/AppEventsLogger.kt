// Stand-in for the ad-measurement service's app-event logger, which is not rebuilt here: it logs each activation.
package com.facebook.appevents

import android.content.Context
import android.util.Log

class AppEventsLogger {
    companion object {
        fun activateApp(context: Context) {
            // Only writes a log line; the real call records an app activation.
            Log.i("AppEventsLogger", "app activated: ${context.packageName}")
        }
    }
}
