package org.pelsavan.client

import android.provider.Settings
import android.view.View
import android.widget.Button
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ActualizacionTest : Base() {

    private fun consultar(): Boolean {
        var pendiente: Boolean? = null
        Actualizacion.consultar(app) { pendiente = it }
        esperar { pendiente != null }
        return pendiente!!
    }

    @Test
    fun consultaLaVersionRequeridaYGuardaLaUltima() {
        // versionCode 1 is installed
        servidor(1).use { assertFalse(consultar()) }
        servidor(2).use { assertTrue(consultar()) }
        assertEquals("2.0", Actualizacion.nombre(app))
        assertEquals("Mejoras", Actualizacion.notas(app))
        // The server is down now: the last answer stands.
        assertTrue(consultar())
    }

    @Test
    fun actualizacionObligatoriaDescargaEInstala() {
        val apk = "paquete nuevo".toByteArray()
        servidor(2, apk).use {
            consultar()
            val pantalla = Robolectric.buildActivity(ActualizarActivity::class.java).setup()
            val activar = pantalla.get().findViewById<Button>(R.id.activar)
            assertEquals("Dar permiso", activar.text.toString())
            activar.performClick()
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            pantalla.pause().resume()
            assertEquals("Actualizar ahora", activar.text.toString())
            activar.performClick()
            esperar { shadowOf(app).peekNextStartedActivity() != null }
            val instalar = shadowOf(app).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", instalar.type)
            assertEquals("org.pelsavan.client.archivos", instalar.data!!.authority)
            assertArrayEquals(apk, File(app.cacheDir, "apk/sgs360-gps.apk").readBytes())

            pantalla.get().findViewById<View>(R.id.secundario).performClick()
            assertEquals(Actualizacion.URL_APK, shadowOf(app).nextStartedActivity.dataString)
            pantalla.get().onBackPressedDispatcher.onBackPressed()
            assertTrue(pantalla.get().isFinishing)
        }
    }

    private fun <T> stubs.Servidor.use(bloque: (stubs.Servidor) -> T): T = try { bloque(this) } finally { detener() }
}
