// Stand-in for the ad-measurement service's event reporting, which is not rebuilt here: it logs each event.
package com.yandex.metrica

import android.util.Log

object YandexMetrica {
    fun reportEvent(eventName: String) {
        // Only logs; the real call sends the event to the service.
        Log.i("YandexMetrica", "event: $eventName")
    }
}
