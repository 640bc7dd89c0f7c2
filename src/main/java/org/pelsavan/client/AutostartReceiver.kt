package org.pelsavan.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Alarma periódica (antes de Android 12) y arranque del teléfono: revisa y reanuda el rastreo. */
class AutostartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        TrackingService.revisarRequisitos(context)
    }
}
