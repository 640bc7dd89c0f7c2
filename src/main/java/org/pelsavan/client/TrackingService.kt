package org.pelsavan.client

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

/** Servicio en primer plano que reporta la ubicación al servidor mientras el rastreo está activo. */
class TrackingService : Service(), PositionProvider.PositionListener {

    companion object {
        private const val TAG = "TrackingService"
        private const val NOTIFICACION_RASTREO = 1
        private const val NOTIFICACION_ALERTA = 2

        /**
         * Con el rastreo activo: si falta algún requisito, avisa en el canal de alertas qué falta
         * (el aviso abre la configuración); si no falta nada, quita el aviso y arranca el servicio.
         */
        fun revisarRequisitos(context: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            if (!prefs.getBoolean("status", false)) return
            val avisos = NotificationManagerCompat.from(context)
            val pendientes = Requisitos.pendientes(context)
            if (pendientes.isEmpty()) {
                avisos.cancel(NOTIFICACION_ALERTA)
                ContextCompat.startForegroundService(context, Intent(context, TrackingService::class.java))
                return
            }
            val aviso = NotificationCompat.Builder(context, MainApplication.ALERT_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("El rastreo está detenido")
                .setContentText("Falta: " + pendientes.joinToString { Requisitos.nombre(it) })
                .setContentIntent(abrir(context, PermisosActivity::class.java))
                .setAutoCancel(true)
                .build()
            avisos.notify(NOTIFICACION_ALERTA, aviso)
        }

        private fun abrir(context: Context, pantalla: Class<*>): PendingIntent = PendingIntent.getActivity(
            context, 0, Intent(context, pantalla), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private var positionProvider: PositionProvider? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val notificacion = NotificationCompat.Builder(this, MainApplication.PRIMARY_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Rastreo activo")
            .setContentIntent(abrir(this, MainActivity::class.java))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICACION_RASTREO, notificacion)
        try {
            positionProvider = PositionProviderFactory.create(this, this).apply { startUpdates() }
        } catch (e: SecurityException) {
            Log.w(TAG, "Sin permiso de ubicación", e)
            stopSelf()
        }
    }

    override fun onDestroy() {
        positionProvider?.stopUpdates()
        super.onDestroy()
    }

    override fun onPositionUpdate(position: Position) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val url = prefs.getString("url", getString(R.string.settings_url_default_value))!!
        RequestManager.sendRequestAsync(
            ProtocolFormatter.formatRequest(url, position),
            object : RequestManager.RequestHandler {
                override fun onComplete(success: Boolean) {
                    if (success) prefs.edit().putLong(MainActivity.KEY_ULTIMO_ENVIO, System.currentTimeMillis()).apply()
                }
            },
        )
    }

    override fun onPositionError(error: Throwable) {
        Log.w(TAG, "Sin ubicación", error)
    }
}
