/*
 * Guides the user through each unmet tracking requirement, one screen at a time, and returns to
 * MainActivity once none remain. On every resume and after every permission result, actualizar
 * takes the first entry of Requisitos.pendientes, updates the title and progress, and calls
 * mostrar. mostrar fills the shared views and rebinds the single action button, which either
 * launches a permission request or opens a system settings screen. The sets bloqueados and
 * yaPedidos live only in memory, so they reset whenever the activity is recreated. When nothing is
 * pending, terminar saves flags, calls TrackingService.revisarRequisitos and opens MainActivity.
 */
package org.pelsavan.client

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.preference.PreferenceManager

class PermisosActivity : AppCompatActivity() {

    /**
     * These views are bound in onCreate, and every refresh reuses them, so nothing may touch them
     * before onCreate has run.
     */
    private lateinit var progreso: TextView
    private lateinit var barra: ProgressBar
    private lateinit var icono: TextView
    private lateinit var titulo: TextView
    private lateinit var explicacion: TextView
    private lateinit var pasos: TextView
    private lateinit var aviso: TextView
    private lateinit var activar: Button
    private lateinit var secundario: Button

    /**
     * The permission callback reads this to know which requirement a result belongs to; it stays
     * null until the first actualizar, and a result arriving then is ignored.
     */
    private var actual: Requisito? = null

    /**
     * Holds requirements whose denied permissions can no longer be requested; mostrar shows manual
     * app-settings steps for these instead of a request button.
     */
    private val bloqueados = mutableSetOf<Requisito>()

    /**
     * Holds requirements whose system request has been launched at least once; the notification
     * screen switches to its settings route after the first attempt.
     */
    private val yaPedidos = mutableSetOf<Requisito>()

    // A requirement is blocked when every rejected permission can no longer be asked again
    private val pedirPermisos = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { resultado ->
        val requisito = actual ?: return@registerForActivityResult
        // These are the keys mapped to false: if fine location is denied and coarse is granted,
        // this set holds only ACCESS_FINE_LOCATION.
        val rechazados = resultado.filterValues { concedido -> !concedido }.keys
        // An empty rejection never blocks, and any permission that still allows a rationale leaves
        // the requirement askable.
        if (rechazados.isNotEmpty() &&
            rechazados.none { permiso -> ActivityCompat.shouldShowRequestPermissionRationale(this, permiso) }
        ) {
            bloqueados += requisito
        }
        // Re-evaluates at once, so a granted requirement moves straight to the next pending one.
        actualizar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.permisos)
        progreso = findViewById(R.id.progreso)
        barra = findViewById(R.id.barra)
        icono = findViewById(R.id.icono)
        titulo = findViewById(R.id.titulo)
        explicacion = findViewById(R.id.explicacion)
        pasos = findViewById(R.id.pasos)
        aviso = findViewById(R.id.aviso)
        activar = findViewById(R.id.activar)
        secundario = findViewById(R.id.secundario)

        // Back closes the whole task rather than returning to a screen that assumes setup is
        // complete.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = finishAffinity()
        })
    }

    override fun onResume() {
        super.onResume()
        // Settings screens deliver no result here, so re-checking on every resume is what detects
        // changes the user made there.
        actualizar()
    }

    private fun actualizar() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val aplicables = Requisitos.aplicables(this)
        // The order of pendientes decides which requirement is shown; only its first entry is
        // used.
        val pendientes = Requisitos.pendientes(this)

        // With nothing left to do, setup completes immediately, even on the very first resume.
        if (pendientes.isEmpty()) {
            terminar()
            return
        }

        val requisito = pendientes.first()
        actual = requisito

        // This preference becomes true only in terminar, so a pending requirement after that point
        // means something was turned off later.
        val configurado = prefs.getBoolean(KEY_CONFIGURADO, false)
        supportActionBar?.title = if (configurado) {
            "Falta activar algo"
        } else {
            "Configuración inicial"
        }
        progreso.text = if (configurado) {
            "Se desactivó algo que Rastreador Demo necesita. Mientras no lo actives, el rastreo no funciona."
        } else {
            "Paso ${aplicables.indexOf(requisito) + 1} de ${aplicables.size}"
        }
        barra.max = aplicables.size
        // The bar counts completed requirements: 5 applicable with 2 pending shows 3 of 5.
        barra.progress = aplicables.size - pendientes.size

        // Both are hidden on each refresh; pasosAjustesApp makes aviso visible again only for a
        // blocked requirement.
        aviso.visibility = View.GONE
        secundario.visibility = View.GONE

        mostrar(requisito)
    }

    private fun mostrar(r: Requisito) {
        // This becomes true only through the permission result callback.
        val rechazado = r in bloqueados
        when (r) {
            Requisito.UBICACION -> {
                icono.text = "📍"
                titulo.text = "Permitir la ubicación"
                explicacion.text =
                    "Rastreador Demo necesita la ubicación de este teléfono para reportar su posición en la plataforma."
                if (rechazado) {
                    // Returning early keeps the manual steps and button that pasosAjustesApp has
                    // set, instead of overwriting them with the request path.
                    pasosAjustesApp("Permisos → Ubicación", "elige «Permitir solo mientras se usa la app» y enciende «Usar ubicación precisa»")
                    return
                }
                pasos.text =
                    "1. Toca «Activar ubicación».\n" +
                        "2. En la ventana, elige «Mientras la app está en uso».\n" +
                        "3. Si aparece, deja marcada la opción «Precisa» (no «Aproximada»)."
                activar.text = "Activar ubicación"
                activar.setOnClickListener {
                    yaPedidos += r
                    // Fine and coarse are requested together; the requirement counts as blocked
                    // only if every denied one is barred from being asked again.
                    pedirPermisos.launch(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    )
                }
            }

            Requisito.UBICACION_SIEMPRE -> {
                // From Android R the system supplies the label of the background option, so the
                // instructions match the wording on the device.
                val opcion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    packageManager.backgroundPermissionOptionLabel.toString()
                } else {
                    "Permitir todo el tiempo"
                }
                icono.text = "🕒"
                titulo.text = "Ubicación todo el tiempo"
                explicacion.text =
                    "Para que el rastreo siga funcionando con la pantalla apagada o mientras usas otras apps."
                if (rechazado) {
                    pasosAjustesApp("Permisos → Ubicación", "elige «$opcion»")
                    return
                }
                // Both branches launch the same request; only the instructions differ between
                // versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    pasos.text =
                        "1. Toca «Activar».\n" +
                            "2. Se abre la pantalla de permisos de ubicación de Rastreador Demo.\n" +
                            "3. Selecciona «$opcion».\n" +
                            "4. Vuelve con la flecha atrás."
                    activar.text = "Activar"
                    activar.setOnClickListener { pedir(r, Manifest.permission.ACCESS_BACKGROUND_LOCATION) }
                } else {
                    pasos.text =
                        "1. Toca «Activar».\n" +
                            "2. En la ventana, elige «$opcion»."
                    activar.text = "Activar"
                    activar.setOnClickListener { pedir(r, Manifest.permission.ACCESS_BACKGROUND_LOCATION) }
                }
            }

            Requisito.NOTIFICACIONES -> {
                icono.text = "🔔"
                titulo.text = "Permitir notificaciones"
                explicacion.text =
                    "Mientras rastrea, la app muestra un aviso fijo (Android lo exige) y te avisa si algo se desactiva."
                // A direct request is used only from Android 13, where POST_NOTIFICATIONS is a
                // runtime permission, and only before the first attempt; after that, or when
                // blocked, the settings route is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !rechazado && r !in yaPedidos) {
                    pasos.text =
                        "1. Toca «Activar notificaciones».\n" +
                            "2. En la ventana, elige «Permitir»."
                    activar.text = "Activar notificaciones"
                    activar.setOnClickListener { pedir(r, Manifest.permission.POST_NOTIFICATIONS) }
                } else {
                    pasos.text =
                        "1. Toca «Abrir ajustes».\n" +
                            "2. Enciende «Permitir notificaciones» (o «Mostrar notificaciones»).\n" +
                            "3. Vuelve con la flecha atrás."
                    activar.text = "Abrir ajustes"
                    activar.setOnClickListener {
                        // Per-app notification settings exist only from Android O; older versions
                        // fall back to the app details screen.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            abrir(
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                            )
                        } else {
                            abrirAjustesApp()
                        }
                    }
                }
            }

            // This step needs no permission: it opens the system location switch, and onResume
            // checks it again afterwards.
            Requisito.GPS_ENCENDIDO -> {
                icono.text = "🛰️"
                titulo.text = "Encender el GPS"
                explicacion.text = "La ubicación del teléfono está apagada. Sin ella no se puede saber dónde está."
                pasos.text =
                    "1. Toca «Abrir ajustes».\n" +
                        "2. Enciende «Usar ubicación» (o «Ubicación»).\n" +
                        "3. Vuelve con la flecha atrás.\n\n" +
                        "También puedes encenderla deslizando desde arriba de la pantalla y tocando el ícono «Ubicación»."
                activar.text = "Abrir ajustes"
                activar.setOnClickListener { abrir(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
            }

            Requisito.BATERIA -> {
                icono.text = "🔋"
                titulo.text = "Quitar restricción de batería"
                explicacion.text =
                    "Android cierra las apps en segundo plano para ahorrar batería. " +
                        "Si no quitas la restricción, el rastreo se detiene solo."
                pasos.text =
                    "1. Toca «Activar».\n" +
                        "2. En la ventana, elige «Permitir».\n\n" +
                        "Si en lugar de la ventana se abre una lista: busca Rastreador Demo y elige " +
                        "«Sin restricciones» o «No optimizar»."
                activar.text = "Activar"
                activar.setOnClickListener { pedirBateria() }
            }

            Requisito.NO_PAUSAR -> {
                icono.text = "⏸️"
                titulo.text = "No pausar la app"
                explicacion.text =
                    "Si no abres la app durante un tiempo, Android le quita los permisos automáticamente y el rastreo se detiene."
                pasos.text =
                    "1. Toca «Abrir ajustes».\n" +
                        "2. Desactiva «Pausar actividad de la app si no se usa» (o «Quitar permisos si no se usa la app»).\n" +
                        "3. Vuelve con la flecha atrás."
                activar.text = "Abrir ajustes"
                activar.setOnClickListener {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // The auto-revoke screen action exists only from Android R; older versions
                        // get the app details screen.
                        abrir(Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS, Uri.fromParts("package", packageName, null)))
                    } else {
                        abrirAjustesApp()
                    }
                }
            }
        }
    }

    /**
     * Replaces the steps with a manual route through app settings, filling in the menu path and
     * the final action, and rebinds the button to open the app details screen.
     */
    private fun pasosAjustesApp(ruta: String, accion: String) {
        aviso.visibility = View.VISIBLE
        aviso.text =
            "El permiso fue rechazado y Android ya no deja volver a preguntarlo. Hay que activarlo a mano en los ajustes."
        pasos.text =
            "1. Toca «Abrir ajustes de la app».\n" +
                "2. Entra a $ruta.\n" +
                "3. Ahí, $accion.\n" +
                "4. Vuelve con la flecha atrás."
        activar.text = "Abrir ajustes de la app"
        activar.setOnClickListener { abrirAjustesApp() }
    }

    /**
     * The requirement is marked as requested before launching, so the next refresh already knows
     * an attempt happened.
     */
    private fun pedir(r: Requisito, permiso: String) {
        yaPedidos += r
        pedirPermisos.launch(arrayOf(permiso))
    }

    /**
     * Fallback chain on M and later: the direct exemption dialog, then the battery optimization
     * list, then app details; && runs each step only if the previous one failed. Below M it goes
     * straight to app details.
     */
    private fun pedirBateria() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            !abrir(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")
                ),
                ajustesSiFalla = false
            ) &&
            !abrir(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), ajustesSiFalla = false)
        ) {
            abrirAjustesApp()
        }
    }

    /**
     * Passing ajustesSiFalla = false stops abrir from calling this method again when app details
     * itself cannot be opened; any failure is dropped.
     */
    private fun abrirAjustesApp() {
        abrir(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)),
            ajustesSiFalla = false
        )
    }

    private fun abrir(intent: Intent, ajustesSiFalla: Boolean = true): Boolean {
        // Returns false when no activity handles the intent or starting it is refused. Only then,
        // and only if ajustesSiFalla is set, the app details screen is opened instead.
        return try {
            startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            if (ajustesSiFalla) abrirAjustesApp()
            false
        } catch (_: SecurityException) {
            if (ajustesSiFalla) abrirAjustesApp()
            false
        }
    }

    /**
     * Both request flags are set on every completion.
     */
    private fun terminar() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val edit = prefs.edit()
            .putBoolean("exceptionRequested", true)
            .putBoolean("autostartRequested", true)
        // Only the first completion marks setup as done and sets status to true; later completions
        // leave the stored status unchanged.
        if (!prefs.getBoolean(KEY_CONFIGURADO, false)) {
            edit.putBoolean(KEY_CONFIGURADO, true).putBoolean("status", true)
        }
        // apply updates the in-memory preferences at once, so the check that follows reads the new
        // values even before the write reaches disk.
        edit.apply()

        TrackingService.revisarRequisitos(this)

        // CLEAR_TOP removes any activities above an existing MainActivity, and finish removes this
        // screen, so back does not return here.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    companion object {
        /**
         * This preference key is read by actualizar and written only by terminar.
         */
        const val KEY_CONFIGURADO = "sgsConfigurado"
    }
}
