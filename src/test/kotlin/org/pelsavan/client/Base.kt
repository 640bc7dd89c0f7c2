package org.pelsavan.client

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import java.net.URL
import java.net.URLStreamHandler
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.Servidor

/**
 * The app as Robolectric starts it, with the stand-in server on loopback: the "url" setting points at
 * it, and the update server's https addresses are sent to it inside this JVM.
 */
@RunWith(RobolectricTestRunner::class)
abstract class Base {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    lateinit var servidor: Servidor

    @Before
    fun arrancarServidor() {
        servidor = servidor(0)
        prefs.edit().putString("url", "http://127.0.0.1:${servidor.puerto()}").apply()
    }

    @After
    fun detenerServidor() = servidor.detener()

    /** A server whose version.json asks for versionCode; the update addresses now reach it. */
    fun servidor(versionCode: Long, apk: ByteArray = ByteArray(0)): Servidor {
        if (System.getProperty("actualizacion.puerto") == null) {
            URL.setURLStreamHandlerFactory { protocolo ->
                if (protocolo != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) =
                        URL("http", "127.0.0.1", System.getProperty("actualizacion.puerto").toInt(), u.file).openConnection()
                }
            }
        }
        return Servidor(0, versionCode, "2.0", "Mejoras", apk).also {
            System.setProperty("actualizacion.puerto", it.puerto().toString())
        }
    }

    /** Every requirement met, as on a phone where the driver went through the wizard. */
    fun concederTodo() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.packageManager).setAutoRevokeWhitelisted(true)
        // and online
        val red = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(red).setNetworkCapabilities(red.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    fun ubicacion(lat: Double, lon: Double, tiempo: Long = System.currentTimeMillis(), rumbo: Float = 0f) =
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = tiempo; bearing = rumbo; accuracy = 8f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }

    fun simular(location: Location) =
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)

    fun avanzar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper, 200 ms at a time, until the condition holds (the server answers on other threads). */
    fun esperar(condicion: () -> Boolean) {
        val fin = System.nanoTime() + 10_000_000_000
        while (!condicion()) {
            check(System.nanoTime() < fin) { "no ocurrió a tiempo" }
            avanzar(200)
            Thread.sleep(10)
        }
    }

    fun ultimoToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** The PIN dialogs: types the text into the dialog's field and taps its positive button. */
    fun escribir(texto: String) {
        val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        fun campo(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { campo(g.getChildAt(it)) } }
        campo(dialogo.window!!.decorView)!!.setText(texto)
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        avanzar(0)
    }
}
