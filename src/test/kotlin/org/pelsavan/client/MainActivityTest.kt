package org.pelsavan.client

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class MainActivityTest : Base() {

    @Test
    fun envioManualLlegaAlServidorYMarcaElEnvio() {
        concederTodo()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.actualizar).performClick()
        simular(ubicacion(4.711, -74.072))
        esperar { prefs.contains(MainActivity.KEY_ULTIMO_ENVIO) }
        val r = servidor.reportes.single()
        assertEquals(prefs.getString("id", null), r.id())
        assertEquals(4.711, r.lat(), 1e-9)
        assertNull(r.alarma())
        assertEquals("Ubicación enviada correctamente", ShadowToast.getTextOfLatestToast())
    }
}
