/*
 * Drives PermisosActivity through Robolectric and checks the step-by-step permission wizard it
 * shows: the progress and title texts, the permission request sent by the activar button, the
 * app-settings fallback for a blocked permission and the finish once everything is granted.
 * asistente builds the activity lazily, so a test can change grants, power or package-manager
 * state before the first texto or activar call creates it. responder answers the request itself,
 * because Robolectric records the request but shows no dialog: it grants the permissions in the
 * shadow application only when asked to, then delivers the result to the activity.
 */
package org.pelsavan.client

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PermisosActivityTest : Base() {

    /**
     * Robolectric runs the activity through setup (create, start, resume) only on first access, so
     * the battery test's grants and settings changes are already in place when the activity first
     * looks at them.
     */
    private val asistente = lazy { Robolectric.buildActivity(PermisosActivity::class.java).setup() }
    private fun texto(id: Int) = asistente.value.get().findViewById<TextView>(id).text.toString()
    private fun activar() = asistente.value.get().findViewById<View>(R.id.activar).performClick()

    /** Taps "activar" and answers the permission dialog. */
    private fun responder(concedido: Boolean) {
        activar()
        val pedido = shadowOf(asistente.value.get()).lastRequestedPermission
        // Granting in the shadow application makes later permission checks against the app report
        // these permissions as granted; on denial nothing is granted and only the result array
        // says so.
        if (concedido) shadowOf(app).grantPermissions(*pedido.requestedPermissions)
        val resultado = if (concedido) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result array has one entry per requested permission, all with the same value, so the
        // two location permissions get two GRANTED or two DENIED entries.
        asistente.value.get().onRequestPermissionsResult(
            pedido.requestCode, pedido.requestedPermissions, IntArray(pedido.requestedPermissions.size) { resultado },
        )
    }

    @Test
    fun asistentePasoAPasoHastaTerminar() {
        assertEquals("Paso 1 de 6", texto(R.id.progreso))
        assertEquals("Permitir la ubicación", texto(R.id.titulo))
        responder(true)
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(asistente.value.get()).lastRequestedPermission.requestedPermissions.toList(),
        )
        assertEquals("Paso 2 de 6", texto(R.id.progreso))
        assertEquals("Ubicación todo el tiempo", texto(R.id.titulo))

        // The rest is switched on in the settings screens; back in the wizard, it finishes.
        concederTodo()
        // Pausing and resuming replays the return from the settings screens, and the assertions
        // after it expect that return alone to finish the wizard.
        asistente.value.pause().resume()
        assertTrue(prefs.getBoolean("status", false))
        assertTrue(prefs.getBoolean(PermisosActivity.KEY_CONFIGURADO, false))
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(asistente.value.get().isFinishing)
    }

    @Test
    fun permisoBloqueadoLlevaALosAjustesDeLaApp() {
        // A denied answer is expected to count as blocked: the warning view appears and the button
        // switches to opening this package's details screen.
        responder(false)
        assertEquals(View.VISIBLE, asistente.value.get().findViewById<View>(R.id.aviso).visibility)
        assertEquals("Abrir ajustes de la app", texto(R.id.activar))
        activar()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:org.pelsavan.client", intent.dataString)
    }

    @Test
    fun bateriaSinPantallasPropiasAbreLosAjustesDeLaApp() {
        concederTodo()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, false)
        // With checking on, Robolectric refuses any started intent that no registered activity
        // resolves, so the battery step's tap can start nothing yet.
        shadowOf(app).checkActivities(true)
        assertEquals("Quitar restricción de batería", texto(R.id.titulo))
        activar()
        assertNull(shadowOf(app).nextStartedActivity)
        val detalles = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.packageName, null))
        // Registering a resolver for exactly the app-details intent, with the same action and
        // package URI, is what lets that single intent be started; the title check after it shows
        // the step has not moved on.
        shadowOf(app.packageManager).addResolveInfoForIntent(detalles, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Detalles" }
        })
        assertEquals("Quitar restricción de batería", texto(R.id.titulo))
        activar()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
