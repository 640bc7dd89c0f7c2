package org.pelsavan.client

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import androidx.preference.PreferenceManager
import kotlin.math.abs

/**
 * Ubicación del teléfono desde el LocationManager: un punto suelto (envío manual y SOS) o el
 * seguimiento continuo del servicio, que reporta según el intervalo, la distancia y el ángulo
 * configurados (un valor de 0 apaga esa regla).
 */
class PositionProvider(
    private val context: Context,
    private val listener: PositionListener,
) : LocationListener {

    interface PositionListener {
        fun onPositionUpdate(position: Position)
        fun onPositionError(error: Throwable)
    }

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val deviceId = prefs.getString("id", "") ?: ""
    private val intervalo = (prefs.getString("interval", "120")?.toLongOrNull() ?: 120) * 1000
    private val distancia = prefs.getString("distance", "0")?.toDoubleOrNull() ?: 0.0
    private val angulo = prefs.getString("angle", "0")?.toDoubleOrNull() ?: 0.0
    private val proveedor = if (prefs.getString("accuracy", "high") == "high") {
        LocationManager.GPS_PROVIDER
    } else {
        LocationManager.NETWORK_PROVIDER
    }
    private var ultimaReportada: Location? = null

    /** Un punto nuevo, entregado en el hilo principal, o [PositionListener.onPositionError]. */
    fun requestSingleLocation() {
        LocationManagerCompat.getCurrentLocation(
            locationManager, proveedor, null as CancellationSignal?, ContextCompat.getMainExecutor(context),
        ) { location ->
            if (location != null) {
                listener.onPositionUpdate(Position(deviceId, location))
            } else {
                listener.onPositionError(IllegalStateException("Sin ubicación de $proveedor"))
            }
        }
    }

    fun startUpdates() {
        // Con reglas de distancia o ángulo hacen falta lecturas seguidas; si no, basta el intervalo.
        val cada = if (distancia > 0 || angulo > 0) 1000L else intervalo
        locationManager.requestLocationUpdates(proveedor, cada, 0f, this, Looper.getMainLooper())
    }

    fun stopUpdates() {
        locationManager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        val ultima = ultimaReportada
        if (ultima == null ||
            location.time - ultima.time >= intervalo ||
            distancia > 0 && location.distanceTo(ultima) >= distancia ||
            angulo > 0 && giro(ultima.bearing, location.bearing) >= angulo
        ) {
            ultimaReportada = location
            listener.onPositionUpdate(Position(deviceId, location))
        }
    }

    /** Diferencia entre dos rumbos, por el lado corto (de 350° a 10° son 20°). */
    private fun giro(de: Float, a: Float): Double {
        val d = abs(a - de) % 360
        return minOf(d, 360 - d).toDouble()
    }
}
