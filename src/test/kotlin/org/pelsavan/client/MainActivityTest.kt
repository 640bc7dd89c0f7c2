package org.pelsavan.client

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : Base() {

    private fun principal(): MainActivity {
        concederTodo()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun texto(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun abierta(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className
    private fun sosDialogo() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun pantallaPrincipalConectada() {
        prefs.edit().putBoolean("status", true).putLong(MainActivity.KEY_ULTIMO_ENVIO, System.currentTimeMillis() - 60_000).apply()
        val main = principal()
        assertEquals("Conectado", texto(main, R.id.estado))
        assertEquals(ContextCompat.getColor(app, R.color.sgs_ok), main.findViewById<TextView>(R.id.estado).currentTextColor)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mapa).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.vistaDesconectado).visibility)
        assertTrue(texto(main, R.id.ultimoReporte).startsWith("Sincronizado "))
        assertEquals(prefs.getString("id", null), texto(main, R.id.identificador))
        assertEquals("cada 20 m", texto(main, R.id.valReporte))
        assertEquals("SGS360 GPS · v1.0", texto(main, R.id.version))
    }

    @Test
    fun conectadoToleraDosIntervalosMasUnMinutoNuncaMenosDe180s() {
        // interval 30 s: 2 × 30 + 60 = 120 s, so the 180 s floor decides.
        prefs.edit().putBoolean("status", true).putString("interval", "30")
            .putLong(MainActivity.KEY_ULTIMO_ENVIO, System.currentTimeMillis() - 150_000).apply()
        val main = principal()
        assertEquals("Conectado", texto(main, R.id.estado))
        prefs.edit().putLong(MainActivity.KEY_ULTIMO_ENVIO, System.currentTimeMillis() - 200_000).apply()
        avanzar(5000)
        assertEquals("Desconectado", texto(main, R.id.estado))
        assertEquals(ContextCompat.getColor(app, R.color.sgs_error), main.findViewById<TextView>(R.id.estado).currentTextColor)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.vistaDesconectado).visibility)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.mapa).visibility)
    }

    @Test
    fun puertaDeAcceso() {
        val sinPermisos = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(PermisosActivity::class.java.name, abierta(sinPermisos))
        assertNull(shadowOf(app).peekNextStartedService())

        prefs.edit().putBoolean("status", true).apply()
        val nueva = servidor(5)
        val main = principal()
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        esperar { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(ActualizarActivity::class.java.name, abierta(main))

        // A pending update comes before a missing requirement.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val otra = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ActualizarActivity::class.java.name, abierta(otra))
        nueva.detener()
    }

    @Test
    fun mapaRecibeUbicacionZoomYCentro() {
        concederTodo()
        simular(ubicacion(4.711, -74.072))
        val main = principal()
        val mapa = main.findViewById<WebView>(R.id.mapa)
        val web = shadowOf(mapa)
        assertEquals("file:///android_asset/mapa.html", web.lastLoadedUrl)
        main.findViewById<View>(R.id.zoomMas).performClick()
        assertNull(web.lastEvaluatedJavascript)
        web.webViewClient.onPageFinished(mapa, web.lastLoadedUrl)
        assertEquals("setUbicacion(4.711,-74.072)", web.lastEvaluatedJavascript)
        for ((boton, js) in listOf(R.id.zoomMas to "acercar()", R.id.zoomMenos to "alejar()", R.id.centrar to "centrar()")) {
            main.findViewById<View>(boton).performClick()
            assertEquals(js, web.lastEvaluatedJavascript)
        }
    }

    @Test
    fun envioManualLlegaAlServidorYMarcaElEnvio() {
        val main = principal()
        main.findViewById<View>(R.id.actualizar).performClick()
        simular(ubicacion(4.711, -74.072))
        esperar { prefs.contains(MainActivity.KEY_ULTIMO_ENVIO) }
        val r = servidor.reportes.single()
        assertEquals(prefs.getString("id", null), r.id())
        assertEquals(4.711, r.lat(), 1e-9)
        assertEquals(-74.072, r.lon(), 1e-9)
        assertNull(r.alarma())
        assertEquals("Ubicación enviada correctamente", ultimoToast())
    }

    @Test
    fun envioManualFallidoOSinUbicacionAvisaYLiberaElBoton() {
        prefs.edit().putString("url", "http://127.0.0.1:1").apply()
        val main = principal()
        val boton = main.findViewById<View>(R.id.actualizar)
        boton.performClick()
        assertFalse(boton.isEnabled)
        avanzar(25_000)
        assertEquals("No se pudo obtener la ubicación. Inténtalo de nuevo.", ultimoToast())
        assertTrue(boton.isEnabled)

        boton.performClick()
        simular(ubicacion(4.711, -74.072))
        esperar { boton.isEnabled }
        assertEquals("No se pudo enviar. Revisa la conexión a internet.", ultimoToast())
        assertFalse(prefs.contains(MainActivity.KEY_ULTIMO_ENVIO))
    }

    @Test
    fun sosTrasLaCuentaRegresivaLlegaMarcadoComoSos() {
        val main = principal()
        main.findViewById<View>(R.id.sos).performClick()
        val dialogo = sosDialogo()
        assertTrue(dialogo.isShowing)
        avanzar(3000)
        assertFalse(dialogo.isShowing)
        simular(ubicacion(4.711, -74.072))
        esperar { ultimoToast() == "✓ Alerta SOS enviada" }
        assertEquals("sos", servidor.reportes.single().alarma())
    }

    @Test
    fun sosCancelarNoEnviaYSeRindeTrasCincoIntentos() {
        val main = principal()
        val sos = main.findViewById<Button>(R.id.sos)
        sos.performClick()
        avanzar(0)
        sosDialogo().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        avanzar(5000)
        assertEquals("SOS", sos.text.toString())

        // Without an id the server refuses every try.
        prefs.edit().putString("id", "").apply()
        sos.performClick()
        avanzar(0)
        sosDialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        simular(ubicacion(4.711, -74.072))
        esperar { sos.isEnabled }
        assertEquals("No se pudo enviar el SOS. Revisa la conexión.", ultimoToast())
        avanzar(10_000)
        assertEquals(5, servidor.rechazados.size)
        assertTrue(servidor.reportes.isEmpty())
    }

    @Test
    fun copiarIdentificador() {
        val main = principal()
        main.findViewById<View>(R.id.copiar).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(prefs.getString("id", null), clip.getItemAt(0).text.toString())
    }

    @Test
    fun whatsAppAbreElChatYAvisaSiNadaLoAtiende() {
        val main = principal()
        main.findViewById<View>(R.id.whatsapp).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.whatsapp", intent.`package`)
        assertEquals("wa.me", intent.data!!.host)
        assertTrue(intent.data!!.getQueryParameter("text")!!.contains("Identificador: " + prefs.getString("id", null)))

        shadowOf(app).checkActivities(true)
        main.findViewById<View>(R.id.whatsapp).performClick()
        assertEquals("Escríbenos al WhatsApp 300 000 0000", ultimoToast())
    }

    @Test
    fun sieteToquesRapidosYElPinAbrenAjustes() {
        val main = principal()
        val version = main.findViewById<View>(R.id.version)
        repeat(7) { version.performClick(); avanzar(1600) }
        assertNull(ShadowDialog.getLatestDialog())

        repeat(7) { version.performClick() }
        escribir("1111")
        assertEquals("PIN incorrecto", ultimoToast())
        assertNull(abierta(main))
        repeat(7) { version.performClick() }
        escribir(MainActivity.PIN_DEFECTO)
        assertEquals(AjustesActivity::class.java.name, abierta(main))

        prefs.edit().putString(MainActivity.KEY_PIN, "4321").apply()
        repeat(7) { version.performClick() }
        escribir(MainActivity.PIN_DEFECTO)
        assertNull(abierta(main))
    }
}
