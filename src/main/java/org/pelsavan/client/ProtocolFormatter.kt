package org.pelsavan.client

import android.net.Uri

/** Arma la petición al servidor de rastreo: la URL configurada con la posición como parámetros. */
object ProtocolFormatter {

    fun formatRequest(url: String, position: Position, alarm: String? = null): String {
        val builder = Uri.parse(url).buildUpon()
            .appendQueryParameter("id", position.deviceId)
            .appendQueryParameter("timestamp", (position.time / 1000).toString())
            .appendQueryParameter("lat", position.latitude.toString())
            .appendQueryParameter("lon", position.longitude.toString())
            .appendQueryParameter("altitude", position.altitude.toString())
            .appendQueryParameter("speed", position.speed.toString())
            .appendQueryParameter("bearing", position.bearing.toString())
            .appendQueryParameter("accuracy", position.accuracy.toString())
        if (alarm != null) builder.appendQueryParameter("alarm", alarm)
        return builder.build().toString()
    }
}
