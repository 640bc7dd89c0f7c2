package org.pelsavan.client

import android.annotation.TargetApi
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import androidx.multidex.MultiDexApplication
import androidx.preference.PreferenceManager
import java.util.Locale
import java.util.Random

open class MainApplication : MultiDexApplication() {

    // Canal "default": tracking en segundo plano (baja importancia).
    companion object {
        const val PRIMARY_CHANNEL = "default"

        // Canal "alertas": avisos accionables de SGS360 GPS (no se está
        // reportando, hace falta actualizar, etc). Importancia ALTA para
        // que se vea (banner + sonido).
        const val ALERT_CHANNEL = "alertas"

        const val KEY_SMART = "sgsSeguimientoDensoV2"
    }

    override fun onCreate() {
        super.onCreate()
        // 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes. It is set before any preference or
        // channel work in this method.
        System.setProperty("http.keepAliveDuration", "${30 * 60 * 1000}")
        prepararPreferencias()
        // Notification channels exist only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerChannel()
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun registerChannel() {
        // Canal de rastreo (silencioso).
        val primaryChannel = NotificationChannel(
            PRIMARY_CHANNEL,
            getString(R.string.channel_default),
            NotificationManager.IMPORTANCE_LOW,
        )
        primaryChannel.lightColor = Color.GREEN
        // VISIBILITY_SECRET keeps tracking notifications off the lock screen.
        primaryChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(primaryChannel)

        // Canal de alertas accionables — ver la nota en ALERT_CHANNEL arriba.
        val alertChannel = NotificationChannel(
            ALERT_CHANNEL,
            "Alertas de rastreo",
            NotificationManager.IMPORTANCE_HIGH,
        )
        alertChannel.description =
            "Avisa cuando algo que SGS360 GPS necesita está desactivado o hay que actualizar"
        nm.createNotificationChannel(alertChannel)
    }

    private fun prepararPreferencias() {
        // Passing false means XML defaults fill only keys that were never set, so values the user
        // already has are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()

        // IDENTIFICADOR DE DISPOSITIVO:
        // Si ya existe, se conserva.
        // Si no existe, generamos un ID usando Android ID.
        if (!prefs.contains("id")) {
            // The ID is written only when the key is absent, so it stays the same across launches.
            editor.putString("id", identificadorEquipo())
        }

        // Reemplaza la URL antigua por la URL por defecto
        if (prefs.getString("url", "").let { it == "http://rastreo.example:5055" || it == "http://rastreo.example:5055/" }) {
            // Only the exact old URL, with or without a trailing slash, is replaced; any other
            // custom URL is left alone.
            editor.putString("url", getString(R.string.settings_url_default_value))
        }

        // Accuracy is forced back to "high" on every start, replacing any other value.
        if (prefs.getString("accuracy", "high") != "high") {
            editor.putString("accuracy", "high")
        }

        // Reinicia solo una vez los valores que pudieron quedarse viejos en
        // celulares que ya tenían la app instalada.
        if (prefs.getInt(KEY_SMART, 0) < 4) {
            // KEY_SMART is a one-shot migration marker. A missing value reads as 0, so any install
            // below 4 gets distance 20, angle 12 and interval 120 once, and then the marker is set
            // to 4. Raise the threshold and the stored number together to force another reset.
            editor.putString("distance", "20")
            editor.putString("angle", "12")
            editor.putString("interval", "120")
            editor.putInt(KEY_SMART, 4)
        }

        editor.apply()
    }

    private fun identificadorEquipo(): String {
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // A null or blank value, or this one listed value, falls back to a random ID of 100000
        // plus 0..899999, which always gives six digits from 100000 to 999999.
        if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c") {
            return androidId.uppercase(Locale.ROOT)
        }

        // Si el dispositivo no entrega Android ID confiable, generamos uno de 6 dígitos.
        return (100000 + Random().nextInt(900000)).toString()
    }

    /**
     * It is open so a subclass can override it; it does nothing here.
     */
    open fun handleRatingFlow(activity: Activity) {
        // No-op en esta versión local.
    }
}
