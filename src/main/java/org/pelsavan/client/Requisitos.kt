package org.pelsavan.client

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/**
 * Verifica el estado de los requisitos para que el rastreo funcione en segundo
 * plano de forma continua, y calcula qué falta.
 */
object Requisitos {

    /** Requisitos que aplican en este equipo (según la versión de Android). */
    fun aplicables(context: Context): List<Requisito> {
        // pendientes keeps this insertion order, so location always comes first among missing
        // items.
        val lista = mutableListOf(Requisito.UBICACION)
        // "Ubicación todo el tiempo" identifica la concesión de segundo plano,
        // que desde Android 10 se pide aparte. En versiones menores está incluida.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            lista.add(Requisito.UBICACION_SIEMPRE)
        }
        lista.add(Requisito.NOTIFICACIONES)
        lista.add(Requisito.GPS_ENCENDIDO)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            lista.add(Requisito.BATERIA)
        }
        // Android 11+ puede revocar los permisos de una app sin usarla hace tiempo;
        // esto protege los permisos.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            lista.add(Requisito.NO_PAUSAR)
        }
        return lista
    }

    /** ¿El requisito ya está cumplido? */
    fun cumplido(context: Context, r: Requisito): Boolean = when (r) {
        // Only the fine permission counts; a coarse-only grant leaves this pending.
        Requisito.UBICACION -> concedido(context, Manifest.permission.ACCESS_FINE_LOCATION)
        // Below Android 10 the foreground grant already covers background, so this reports met
        // even though aplicables leaves it out there.
        Requisito.UBICACION_SIEMPRE -> Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            concedido(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        Requisito.NOTIFICACIONES -> NotificationManagerCompat.from(context).areNotificationsEnabled()
        Requisito.GPS_ENCENDIDO -> {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            LocationManagerCompat.isLocationEnabled(lm)
        }
        // isIgnoringBatteryOptimizations exists only from Android 6; the short-circuit keeps older
        // devices from calling it and treats them as met.
        Requisito.BATERIA -> Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            context.getSystemService(PowerManager::class.java)
                .isIgnoringBatteryOptimizations(context.packageName)
        // isAutoRevokeWhitelisted exists only from Android 11; the version check short-circuits
        // first, so older devices count as met without calling it.
        Requisito.NO_PAUSAR -> Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
            context.packageManager.isAutoRevokeWhitelisted
    }

    /** Requisitos aplicables que todavía faltan. */
    fun pendientes(context: Context): List<Requisito> = aplicables(context)
        .filterNot { cumplido(context, it) }

    /** ¿Está todo listo para un rastreo continuo? */
    fun todoListo(context: Context): Boolean = pendientes(context).isEmpty()

    /** Nombre legible del requisito (en español, sin tecnicismos). */
    fun nombre(r: Requisito): String = when (r) {
        Requisito.UBICACION -> "Ubicación precisa"
        Requisito.UBICACION_SIEMPRE -> "Ubicación todo el tiempo"
        Requisito.NOTIFICACIONES -> "Notificaciones"
        Requisito.GPS_ENCENDIDO -> "GPS encendido"
        Requisito.BATERIA -> "Sin restricción de batería"
        Requisito.NO_PAUSAR -> "No pausar la app"
    }

    private fun concedido(context: Context, permiso: String): Boolean =
        ContextCompat.checkSelfPermission(context, permiso) == PackageManager.PERMISSION_GRANTED
}
