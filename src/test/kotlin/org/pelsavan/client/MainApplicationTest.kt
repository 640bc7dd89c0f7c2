package org.pelsavan.client

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test

class MainApplicationTest : Base() {

    @Test
    fun arranqueDejaAjustesIdentificadorYCanales() {
        assertFalse(prefs.getBoolean("status", true))
        assertEquals("high", prefs.getString("accuracy", null))
        assertEquals("120", prefs.getString("interval", null))
        val id = prefs.getString("id", null)
        assertNotNull(id)
        val avisos = app.getSystemService(NotificationManager::class.java)
        assertEquals(NotificationManager.IMPORTANCE_LOW, avisos.getNotificationChannel(MainApplication.PRIMARY_CHANNEL).importance)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, avisos.getNotificationChannel(MainApplication.ALERT_CHANNEL).importance)
        app.onCreate()
        assertEquals(id, prefs.getString("id", null))
    }

    @Test
    fun migracionesUnaSolaVez() {
        prefs.edit().putString("url", "http://rastreo.example:5055/").putString("accuracy", "low")
            .putString("distance", "50").apply()
        app.onCreate()
        assertEquals(app.getString(R.string.settings_url_default_value), prefs.getString("url", null))
        assertEquals("high", prefs.getString("accuracy", null))
        assertEquals("50", prefs.getString("distance", null))

        prefs.edit().putString("url", "http://otro.example:5055").putInt(MainApplication.KEY_SMART, 3).apply()
        app.onCreate()
        assertEquals("http://otro.example:5055", prefs.getString("url", null))
        assertEquals("20", prefs.getString("distance", null))
        assertEquals(4, prefs.getInt(MainApplication.KEY_SMART, 0))
    }
}
