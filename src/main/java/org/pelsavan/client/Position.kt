package org.pelsavan.client

import android.location.Location

/** Lo que lleva un reporte al servidor de rastreo. */
data class Position(
    val deviceId: String,
    val time: Long,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val speed: Double,
    val bearing: Double,
    val accuracy: Double,
) {
    constructor(deviceId: String, location: Location) : this(
        deviceId,
        location.time,
        location.latitude,
        location.longitude,
        location.altitude,
        location.speed.toDouble(),
        location.bearing.toDouble(),
        location.accuracy.toDouble(),
    )
}
