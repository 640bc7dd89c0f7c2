/*
 * Tests background tracking against the test server and the test's shared preferences. One test
 * starts TrackingService through MainActivity.iniciarRastreo, expects a report to reach the server
 * and no more reports after the service is destroyed. Another feeds fixes to a position provider
 * and checks which ones pass the interval, distance and heading rules. The last sends the boot
 * broadcast with GPS off and then on: it expects first an alert naming the missing requirement and
 * no service, then the alert removed and the service started.
 */
package org.pelsavan.client

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TrackingServiceTest : Base() {

    @Test
    fun rastreoEnSegundoPlanoReportaYMarcaElEnvio() {
        concederTodo()
        prefs.edit().putBoolean("status", true).apply()
        MainActivity.iniciarRastreo(app)
        // Only create is run, so the foreground notification checked next must already be set up
        // during creation.
        val servicio = Robolectric.buildService(TrackingService::class.java, shadowOf(app).nextStartedService).create()
        assertNotNull(shadowOf(servicio.get()).lastForegroundNotification)
        simular(ubicacion(4.711, -74.072))
        // The report is sent asynchronously, so the server is checked only after KEY_ULTIMO_ENVIO
        // shows up in the preferences.
        esperar { prefs.contains(MainActivity.KEY_ULTIMO_ENVIO) }
        assertEquals(-74.072, servidor.reportes.single().lon(), 1e-9)

        servicio.destroy()
        // This fix is ten minutes (600_000 ms) later, well past any interval, so it would be
        // reported if anything were still listening after destroy; the sleep gives a stray send
        // time to arrive before the count is checked.
        simular(ubicacion(5.0, -75.0, System.currentTimeMillis() + 600_000))
        avanzar(1000)
        Thread.sleep(300)
        assertEquals(1, servidor.reportes.size)
    }

    @Test
    fun seguimientoPorIntervaloDistanciaYGiro() {
        concederTodo()
        // distance 20 m, angle 12°, interval 120 s (the start-up values)
        val t = System.currentTimeMillis()
        fun seguir(): MutableList<Long> {
            val reportadas = mutableListOf<Long>()
            PositionProviderFactory.create(app, object : PositionProvider.PositionListener {
                // Times are stored in seconds after t, which is why the expected lists are in
                // seconds.
                override fun onPositionUpdate(position: Position) { reportadas += (position.time - t) / 1000 }
                override fun onPositionError(error: Throwable) = throw error
            }).startUpdates()
            return reportadas
        }
        fun en(segundos: Long, lat: Double, rumbo: Float) {
            avanzar(2000)
            // The fix time comes from segundos and not from the clock advance, so the interval
            // rule sees exactly the seconds given here.
            simular(ubicacion(lat, -74.0, t + segundos * 1000, rumbo))
            avanzar(0)
        }
        val reportadas = seguir()
        // Trace: 0 s is the first fix; 10 s is 5.5 m and 10 s away, under 20 m and 120 s, so it is
        // dropped; 20 s is 33 m away and kept; 30 s turns 10° from 355° through north, under 12°,
        // so it is dropped; 40 s is 15° from the last kept heading and kept; 160 s is 120 s after
        // that and kept.
        en(0, 4.7, 355f)
        en(10, 4.70005, 355f) // 5.5 m
        en(20, 4.7003, 355f) // 33 m from the last one reported
        en(30, 4.7003, 5f) // 10°, across north
        en(40, 4.7003, 10f) // 15°
        en(160, 4.7003, 10f) // 120 s after the last one reported
        assertEquals(listOf(0L, 20L, 40L, 160L), reportadas)

        // An angle of 0 turns that rule off.
        prefs.edit().putString("angle", "0").apply()
        // The new provider is created after the preference change; at 210 s a 90° turn with no
        // movement and only 10 s elapsed is dropped because the heading rule is off.
        val sinGiro = seguir()
        en(200, 4.7003, 10f)
        en(210, 4.7003, 100f)
        assertEquals(listOf(200L), sinGiro)
    }

    @Test
    fun requisitoFaltanteAvisaYCumplidoArrancaElServicio() {
        concederTodo()
        prefs.edit().putBoolean("status", true).apply()
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        val avisos = shadowOf(app.getSystemService(NotificationManager::class.java))
        gps.setLocationEnabled(false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Boot with GPS off: one notification on ALERT_CHANNEL that names the missing requirement,
        // and no service started.
        avanzar(0)
        val aviso = avisos.allNotifications.single()
        assertEquals(MainApplication.ALERT_CHANNEL, aviso.channelId)
        assertEquals("Falta: GPS encendido", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNull(shadowOf(app).peekNextStartedService())

        gps.setLocationEnabled(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        avanzar(0)
        assertTrue(avisos.allNotifications.isEmpty())
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
