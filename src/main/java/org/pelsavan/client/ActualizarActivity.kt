/*
 * Blocking screen shown while a required update is pending. It makes sure the app may install
 * packages, downloads the package into the cache directory on a worker thread and hands it to the
 * system installer through a FileProvider URI. onResume is the gatekeeper: on every return it
 * rereads the stored requirement and either leaves for MainActivity or rebuilds the screen with
 * mostrar. The descargando flag and the principal handler link the download thread to the UI, so
 * that a redraw does not clobber an ongoing download.
 */
package org.pelsavan.client

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** Pantalla que bloquea el uso de la app hasta instalar la versión obligatoria. */
class ActualizarActivity : AppCompatActivity() {

    /**
     * Worker threads post every view change through this handler, because views may only be
     * touched on the main thread.
     */
    private val principal = Handler(Looper.getMainLooper())
    private var descargando = false

    private lateinit var progreso: TextView
    private lateinit var barra: ProgressBar
    private lateinit var icono: TextView
    private lateinit var titulo: TextView
    private lateinit var explicacion: TextView
    private lateinit var pasos: TextView
    private lateinit var aviso: TextView
    private lateinit var activar: Button
    private lateinit var secundario: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.permisos)
        supportActionBar?.title = "Actualización obligatoria"

        progreso = findViewById(R.id.progreso)
        barra = findViewById(R.id.barra)
        icono = findViewById(R.id.icono)
        titulo = findViewById(R.id.titulo)
        explicacion = findViewById(R.id.explicacion)
        pasos = findViewById(R.id.pasos)
        aviso = findViewById(R.id.aviso)
        activar = findViewById(R.id.activar)
        secundario = findViewById(R.id.secundario)

        // No se puede seguir usando la app sin actualizar.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // finishAffinity closes every activity in this task, so back exits the app instead
                // of revealing the screen underneath.
                finishAffinity()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // This check also runs after returning from the settings page or the installer. The block
        // ends as soon as the stored requirement no longer exceeds the installed version.
        if (!Actualizacion.pendiente(this)) {
            // Ya no hace falta bloquear: entrar a la app normal.
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
            return
        }
        // During a download, mostrar would re-enable the button and hide the bar, so it is
        // skipped; the download thread restores the screen itself.
        if (!descargando) mostrar()
    }

    /**
     * Resets every text, visibility and listener, so it can be called again after a failure or an
     * installer launch.
     */
    private fun mostrar() {
        val nombre = Actualizacion.nombre(this)
        icono.text = "⬆️"
        titulo.text = "Hay una nueva versión" + (if (nombre.isNotEmpty()) " ($nombre)" else "")
        progreso.text = "Debes actualizar para seguir usando SGS360 GPS."
        barra.visibility = View.GONE

        val notas = Actualizacion.notas(this)
        explicacion.text = "Esta actualización es obligatoria. Tus datos y tu " +
            "identificador se conservan." +
            if (notas.isNotEmpty()) "\n\nNovedades:\n$notas" else ""
        aviso.visibility = View.GONE

        secundario.visibility = View.VISIBLE
        secundario.text = "Descargar con el navegador"
        secundario.setOnClickListener {
            abrir(Intent(Intent.ACTION_VIEW, Uri.parse(Actualizacion.URL_APK)))
        }

        // Permiso para instalar apps desconocidas (Android 8+).
        val puedeInstalar = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            packageManager.canRequestPackageInstalls()

        if (!puedeInstalar) {
            pasos.text = "Primero hay que permitir que SGS360 GPS instale su actualización:\n" +
                "1. Toca «Dar permiso».\n" +
                "2. Enciende «Permitir de esta fuente» (o «Instalar apps desconocidas»).\n" +
                "3. Vuelve con la flecha atrás."
            activar.text = "Dar permiso"
            activar.isEnabled = true
            activar.setOnClickListener {
                // When the user comes back from this settings page, onResume calls mostrar again,
                // and the button switches to the update action if permission was granted.
                abrir(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")))
            }
        } else {
            pasos.text = "1. Toca «Actualizar ahora» y espera la descarga.\n" +
                "2. En la ventana de Android, toca «Actualizar» (o «Instalar»).\n" +
                "3. Abre de nuevo SGS360 GPS."
            activar.text = "Actualizar ahora"
            activar.isEnabled = true
            activar.setOnClickListener { descargar() }
        }
    }

    private fun descargar() {
        descargando = true
        activar.isEnabled = false
        activar.text = "Descargando…"
        barra.visibility = View.VISIBLE
        barra.max = 100
        barra.progress = 0
        aviso.visibility = View.GONE

        Thread {
            var conexion: HttpURLConnection? = null
            try {
                // The file name is fixed, so each download overwrites the previous one in the
                // cache.
                val dir = File(cacheDir, "apk").apply { mkdirs() }
                val destino = File(dir, "sgs360-gps.apk")
                val url = URL("${Actualizacion.URL_APK}?t=${System.currentTimeMillis()}")
                conexion = url.openConnection() as HttpURLConnection
                conexion.connectTimeout = 15_000
                conexion.readTimeout = 30_000
                // contentLength is -1 when the server sends no length; the bar then stays at 0,
                // but the bytes are still saved.
                val total = conexion.contentLength
                conexion.inputStream.use { entrada ->
                    FileOutputStream(destino).use { salida ->
                        val buffer = ByteArray(16384)
                        var hecho = 0L
                        var leido: Int
                        // read returns -1 at end of stream; the also assignment keeps the chunk
                        // size for write and for the running total.
                        while (entrada.read(buffer).also { leido = it } >= 0) {
                            salida.write(buffer, 0, leido)
                            hecho += leido
                            if (total > 0) {
                                // Multiplying before dividing keeps integer precision: 8192 of
                                // 16384 bytes gives 8192 * 100 / 16384 = 50.
                                val pct = (hecho * 100 / total).toInt()
                                principal.post { barra.progress = pct }
                            }
                        }
                    }
                }
                conexion.disconnect()
                // Installation is posted only after use has closed both streams, so the installer
                // sees the complete file.
                principal.post { instalar(destino) }
            } catch (e: Exception) {
                conexion?.disconnect()
                // Any failure, including an I/O error mid-file, resets the flag and screen, then
                // shows the error text that mostrar itself hides.
                principal.post {
                    descargando = false
                    mostrar()
                    aviso.visibility = View.VISIBLE
                    aviso.text = "No se pudo descargar. Revisa tu conexión a internet e " +
                        "inténtalo de nuevo."
                }
            }
        }.start()
    }

    private fun instalar(archivo: File) {
        descargando = false
        // The authority must match a FileProvider declared in the manifest whose paths cover the
        // apk folder in cacheDir; otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.archivos", archivo)
        val intento = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        abrir(intento)
        // The installer may be cancelled, so the screen is restored here and onResume decides
        // whether to leave.
        mostrar()
    }

    /**
     * Only a missing target activity is caught; the message points the user to the browser
     * fallback.
     */
    private fun abrir(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            aviso.visibility = View.VISIBLE
            aviso.text = "No se pudo abrir. Usa «Descargar con el navegador»."
        }
    }
}
