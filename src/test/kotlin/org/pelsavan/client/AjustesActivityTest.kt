package org.pelsavan.client

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AjustesActivityTest : Base() {

    private val ajustes by lazy { Robolectric.buildActivity(AjustesActivity::class.java).setup().get() }

    @Test
    fun antiDesinstalacionPideElConsentimientoOQuitaLaProteccion() {
        val admin = AdminReceiver.componente(app)
        shadowOf(ajustes).clickMenuItem(1)
        val intent = shadowOf(ajustes).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.action)
        assertEquals(admin, intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java))

        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setActiveAdmin(admin)
        shadowOf(ajustes).clickMenuItem(1)
        assertFalse(dpm.isAdminActive(admin))
        assertEquals("Protección desactivada", ultimoToast())
    }

    @Test
    fun cambiarPinPideAlMenosCuatroDigitos() {
        shadowOf(ajustes).clickMenuItem(2)
        escribir("123")
        assertEquals("El PIN debe tener al menos 4 dígitos", ultimoToast())
        assertFalse(prefs.contains(MainActivity.KEY_PIN))
        shadowOf(ajustes).clickMenuItem(2)
        escribir("2468")
        assertEquals("2468", prefs.getString(MainActivity.KEY_PIN, null))
    }
}
