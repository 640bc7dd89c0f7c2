package org.pelsavan.client

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

/**
 * Pantalla principal de SGS360 GPS: estado del rastreo, el mapa con la ubicación del conductor,
 * el envío manual de ubicación y el botón SOS. Lee todo del mismo SharedPreferences que usa el
 * rastreo, centraliza los chequeos de requisitos (GPS/permisos/batería/actualización) y
 * traduce variables técnicas a un lenguaje simple.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /** PIN por defecto del administrador para acceder a la configuración avanzada. */
        const val PIN_DEFECTO = "0000"
        const val KEY_PIN = "sgsAdminPin"
        /** Marca (epoch ms) del último envío exitoso. */
        const val KEY_ULTIMO_ENVIO = "sgsUltimoEnvio"

        /** Arranca el rastreo (servicio en primer plano + alarma) si está activo y todo listo. */
        fun iniciarRastreo(context: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            if (prefs.getBoolean("status", false) && Requisitos.todoListo(context)) {
                ContextCompat.startForegroundService(context, Intent(context, TrackingService::class.java))
                // The repeating alarm is only scheduled below Android 12. From there on only the
                // foreground service is started.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    // FLAG_IMMUTABLE only exists from API 23, so older versions get
                    // FLAG_UPDATE_CURRENT alone.
                    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    } else {
                        PendingIntent.FLAG_UPDATE_CURRENT
                    }
                    val intent = Intent(context, AutostartReceiver::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val alarmIntent = PendingIntent.getBroadcast(context, 0, intent, flags)
                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so
                    // repeated calls replace the alarm instead of stacking another. The alarm is
                    // inexact and the system may batch or delay deliveries.
                    alarmManager.setInexactRepeating(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        ALARMA_MS,
                        ALARMA_MS,
                        alarmIntent,
                    )
                }
            }
        }

        private const val ALARMA_MS = 15 * 1000L

        /** Número de WhatsApp de soporte. */
        const val WHATSAPP_SOPORTE = "573000000000"
    }

    private lateinit var mapa: WebView
    /**
     * False until the page finishes loading; every evaluateJavascript call checks it first.
     */
    private var mapaListo = false
    private var ultimaUbicacion: Location? = null

    // Acceso oculto al administrador: 7 toques rápidos en la versión abren el panel con PIN.
    private var toquesVersion = 0
    private var ultimoToque = 0L

    /**
     * The handler runs on the main looper so all posted runnables can touch views.
     */
    private val refresco = Handler(Looper.getMainLooper())
    private val tarea = object : Runnable {
        override fun run() {
            pintar()
            actualizarUbicacion(ubicacionReciente())
            // The task reschedules itself every 5 s until onPause removes it, and onResume posts
            // it again.
            refresco.postDelayed(this, 5000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate for it to apply to the views being created.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.inicio)

        findViewById<ImageButton>(R.id.whatsapp).setOnClickListener {
            abrirWhatsApp()
        }
        findViewById<ImageButton>(R.id.actualizar).setOnClickListener {
            enviarUbicacionManual()
        }

        // SOS: pide confirmación con cuenta regresiva antes de enviar la alerta.
        findViewById<Button>(R.id.sos).setOnClickListener { confirmarSOS() }

        configurarMapa()
        // Zoom taps are ignored until the page has loaded.
        findViewById<TextView>(R.id.zoomMas).setOnClickListener { if (mapaListo) mapa.evaluateJavascript("acercar()", null) }
        findViewById<TextView>(R.id.zoomMenos).setOnClickListener { if (mapaListo) mapa.evaluateJavascript("alejar()", null) }
        findViewById<ImageButton>(R.id.centrar).setOnClickListener { centrarEnGps() }
        findViewById<ImageButton>(R.id.copiar).setOnClickListener { copiarIdentificador() }

        findViewById<TextView>(R.id.version).setOnClickListener {
            val ahora = SystemClock.elapsedRealtime()
            // Taps less than 1500 ms apart keep counting; a longer gap restarts the count at 1.
            // elapsedRealtime is not affected by wall-clock changes.
            toquesVersion = if (ahora - ultimoToque < 1500) toquesVersion + 1 else 1
            ultimoToque = ahora
            if (toquesVersion >= 7) {
                // The counter is reset so an eighth quick tap does not open the dialog again.
                toquesVersion = 0
                abrirAjustesConPin()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (revisarAcceso()) {
            iniciarRastreo(this)
            // Con el GPS y los permisos al día, busca actualizaciones. Si aparece una nueva,
            // vuelve a revisar el acceso para llevar a la pantalla de actualización.
            Actualizacion.consultar(this) { disponible -> if (disponible && !isFinishing) revisarAcceso() }
        }
        actualizarUbicacion(ubicacionReciente())
        refresco.post(tarea)
    }

    override fun onPause() {
        super.onPause()
        // Only the refresh loop is removed here. Timeouts, SOS retries and the SOS countdown
        // posted on the same handler keep running while paused.
        refresco.removeCallbacks(tarea)
    }

    /**
     * Puerta de entrada al uso del GPS. Si hay una actualización pendiente, lleva a la pantalla
     * de actualización; si falta GPS/permisos/batería, lleva a la pantalla de configuración.
     */
    private fun revisarAcceso(): Boolean {
        // A pending update takes precedence over missing requirements. Both branches return false,
        // so onResume does not start tracking.
        if (Actualizacion.pendiente(this)) {
            startActivity(Intent(this, ActualizarActivity::class.java))
            return false
        }
        if (!Requisitos.todoListo(this)) {
            startActivity(Intent(this, PermisosActivity::class.java))
            return false
        }
        return true
    }

    /** Vuelve a capturar el GPS y centra el mapa y el marcador en tu posición actual. */
    private fun centrarEnGps() {
        actualizarUbicacion(ubicacionReciente())
        if (mapaListo) mapa.evaluateJavascript("centrar()", null)
    }

    private fun configurarMapa() {
        mapa = findViewById(R.id.mapa)
        mapa.settings.javaScriptEnabled = true
        mapa.settings.domStorageEnabled = true
        mapa.setBackgroundColor(0xFFE9EEF1.toInt())
        mapa.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // From here on JS calls reach the page. Any position captured before loading
                // finished is replayed, because mostrarEnMapa drops calls while the map is not
                // ready.
                mapaListo = true
                ultimaUbicacion?.let { mostrarEnMapa(it.latitude, it.longitude) }
            }
        }
        mapa.loadUrl("file:///android_asset/mapa.html")
    }

    private fun mostrarEnMapa(lat: Double, lon: Double) {
        if (mapaListo) {
            mapa.evaluateJavascript("setUbicacion($lat,$lon)", null)
        }
    }

    /** Última ubicación conocida más reciente entre los proveedores habilitados. */
    private fun ubicacionReciente(): Location? = try {
        val mgr = getSystemService(LOCATION_SERVICE) as LocationManager
        // Disabled providers are skipped and the newest fix by its time wins. A SecurityException
        // from missing permissions yields null.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { if (mgr.isProviderEnabled(it)) mgr.getLastKnownLocation(it) else null }
            .maxByOrNull { it.time }
    } catch (_: SecurityException) {
        null
    }

    private fun actualizarUbicacion(loc: Location?) {
        // A null location leaves the previous position and coordinates text untouched.
        if (loc == null) return
        ultimaUbicacion = loc
        mostrarEnMapa(loc.latitude, loc.longitude)
        // Accuracy is truncated, not rounded: 12.7 m shows as "±12 m".
        val precision = if (loc.hasAccuracy()) "  ·  ±${loc.accuracy.toInt()} m" else ""
        findViewById<TextView>(R.id.coordenadas).text =
            "%.5f, %.5f%s".format(loc.latitude, loc.longitude, precision)
    }

    /** Refresca estado, mapa, batería y último reporte en lenguaje simple. */
    private fun pintar() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // conectado only means enabled with requirements met. It decides between "Sincronizando…"
        // and "Rastreo detenido" when nothing was sent yet.
        val conectado = prefs.getBoolean("status", false) && Requisitos.todoListo(this)

        // Conectado de verdad = activo + requisitos + HAY RED AHORA + envío reciente.
        val ultimo = prefs.getLong(KEY_ULTIMO_ENVIO, 0)
        // A missing or non-numeric interval falls back to 120 s, the same default reporteTexto
        // shows.
        val intervaloSeg = prefs.getString("interval", "120")?.toLongOrNull() ?: 120
        // Tolerance is twice the interval plus 60 s, never below 180 s, in ms. With an interval of
        // 120 s it is 300 s (300000 ms); with 30 s the formula gives 120 s, so the 180 s floor
        // applies.
        val tolerancia = maxOf(intervaloSeg * 2 + 60, 180) * 1000
        // A stored value of 0 means nothing was ever sent, so it never counts as recent. Only a
        // success stamp younger than the tolerance passes.
        val enviandoReciente = ultimo > 0 && System.currentTimeMillis() - ultimo < tolerancia
        val conectadoReal = conectado && hayRed() && enviandoReciente

        // Etiquetas en lenguaje simple (sin tecnicismos).
        val estado = findViewById<TextView>(R.id.estado)
        estado.text = if (conectadoReal) "Conectado" else "Desconectado"
        val colorEstado = ContextCompat.getColor(this, if (conectadoReal) R.color.sgs_ok else R.color.sgs_error)
        estado.setTextColor(colorEstado)
        // mutate() keeps the tint from changing other views that share the same drawable.
        findViewById<View>(R.id.estadoPunto).background?.mutate()?.setTint(colorEstado)
        // Vista principal (mapa) vs desconectado: controles del mapa solo al conectar.
        findViewById<View>(R.id.vivoPill).visibility = if (conectadoReal) View.VISIBLE else View.GONE
        // El mapa queda OCULTO (no colapsado) mientras no hay conexión real.
        findViewById<View>(R.id.mapa).visibility = if (conectadoReal) View.VISIBLE else View.INVISIBLE
        findViewById<View>(R.id.controlesMapa).visibility = if (conectadoReal) View.VISIBLE else View.GONE
        findViewById<View>(R.id.coordenadas).visibility = if (conectadoReal) View.VISIBLE else View.GONE
        findViewById<View>(R.id.vistaDesconectado).visibility = if (conectadoReal) View.GONE else View.VISIBLE

        val ultimoReporte = findViewById<TextView>(R.id.ultimoReporte)
        ultimoReporte.text = if (ultimo > 0) {
            // The first letter of the relative time is lowercased so it reads after
            // "Sincronizado", for example "Hace 2 minutos" becomes "hace 2 minutos".
            val relativo = DateUtils.getRelativeTimeSpanString(ultimo, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString()
            "Sincronizado " + (if (relativo.isNotEmpty()) relativo[0].lowercase() + relativo.substring(1) else relativo)
        } else if (conectado) {
            "Sincronizando…"
        } else {
            "Rastreo detenido"
        }

        // Datos para soporte (detalles del teléfono y del reporte, en lenguaje claro).
        findViewById<TextView>(R.id.identificador).text = prefs.getString("id", "—")
        val fabricante = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        findViewById<TextView>(R.id.valBateria).text = bateria()
        findViewById<TextView>(R.id.valSistema).text = "Android ${Build.VERSION.RELEASE}"
        findViewById<TextView>(R.id.valReporte).text = reporteTexto(prefs)
        findViewById<TextView>(R.id.valModelo).text = "$fabricante ${Build.MODEL}"
        val ubicacion = ultimaUbicacion
        findViewById<TextView>(R.id.valPrecision).text =
            if (ubicacion != null) { if (ubicacion.hasAccuracy()) "±${ubicacion.accuracy.toInt()} m" else "—" } else "—"

        // Mientras no se captura el primer punto GPS, el área de coordenadas muestra "Buscando
        // ubicación…" (aparece/desaparece con el mapa) en lugar de quedar vacía.
        val coord = findViewById<TextView>(R.id.coordenadas)
        // The placeholder is only set when empty, so real coordinates written earlier are never
        // overwritten.
        if (coord.text.isNullOrBlank()) coord.text = "Buscando ubicación…"

        // Pie con la versión instalada.
        findViewById<TextView>(R.id.version).text = "SGS360 GPS · v" + packageManager.getPackageInfo(packageName, 0).versionName
    }

    /** ¿Hay conexión a internet en este momento? Se consulta al instante (sin esperar el envío). */
    private fun hayRed(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        // Without an active network or its capabilities, this reports no connection. It checks for
        // the internet capability, not whether the network was validated. Before Android 6 there is
        // no activeNetwork, so the connected state of the active network is read instead.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return cm.activeNetworkInfo?.isConnected == true
        val activa = cm.activeNetwork ?: return false
        val capacidades = cm.getNetworkCapabilities(activa) ?: return false
        return capacidades.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Texto legible del reporte configurado ("cada N m" por distancia, o "cada N s" por tiempo). */
    private fun reporteTexto(prefs: SharedPreferences): String {
        // A distance above 0 takes precedence over the interval in the displayed text.
        val distancia = prefs.getString("distance", "0")?.toIntOrNull() ?: 0
        val intervalo = prefs.getString("interval", "120") ?: "120"
        return if (distancia > 0) "cada $distancia m" else "cada $intervalo s"
    }

    private fun bateria(): String {
        // ACTION_BATTERY_CHANGED is sticky, so a null receiver reads the last value without
        // registering anything.
        val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return "—"
        val nivel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val escala = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val cargando = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        if (nivel < 0) return "—"
        // The division is in integers: level 45 on scale 50 gives 90%.
        return "${nivel * 100 / escala}%" + if (cargando) " (cargando)" else ""
    }

    /** Hay un envío manual de ubicación en curso (envío extra; no cambia el reporte automático). */
    private var enviandoManual = false

    private fun enviarUbicacionManual() {
        // This ignores repeated taps while a manual send is in flight.
        if (enviandoManual) return
        if (!Requisitos.todoListo(this)) {
            startActivity(Intent(this, PermisosActivity::class.java))
            return
        }
        val boton = findViewById<ImageButton>(R.id.actualizar)
        enviandoManual = true
        boton.isEnabled = false
        boton.alpha = 0.5f

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val url = prefs.getString("url", getString(R.string.settings_url_default_value))!!

        // Si en 25 s no responde ni el GPS ni el servidor, se libera el botón SOLO (con aviso).
        // Se limpia en cuanto llega el resultado real.
        val tiempoLimite = Runnable {
            if (enviandoManual) {
                Toast.makeText(this@MainActivity, "No se pudo obtener la ubicación. Inténtalo de nuevo.", Toast.LENGTH_LONG).show()
                restaurarBotonManual()
            }
        }
        refresco.postDelayed(tiempoLimite, 25_000)

        try {
            PositionProviderFactory.create(this, object : PositionProvider.PositionListener {
                override fun onPositionUpdate(position: Position) {
                    // Updates arriving after a timeout or restore are dropped, so a late fix does
                    // not send a second request.
                    if (!enviandoManual) return
                    mostrarEnMapa(position.latitude, position.longitude)
                    findViewById<TextView>(R.id.coordenadas).text =
                        "%.5f, %.5f".format(position.latitude, position.longitude)
                    RequestManager.sendRequestAsync(
                        ProtocolFormatter.formatRequest(url, position),
                        object : RequestManager.RequestHandler {
                            override fun onComplete(success: Boolean) {
                                // The timeout is removed on any result. Since all callbacks check
                                // enviandoManual, a result arriving after the timeout already
                                // freed the button is ignored.
                                refresco.removeCallbacks(tiempoLimite)
                                if (!enviandoManual) return
                                if (success) {
                                    // Only a successful send stamps the time, which is what the
                                    // "Conectado" check in pintar relies on.
                                    prefs.edit().putLong(KEY_ULTIMO_ENVIO, System.currentTimeMillis()).apply()
                                    Toast.makeText(this@MainActivity, "Ubicación enviada correctamente", Toast.LENGTH_SHORT).show()
                                    pintar()
                                } else {
                                    Toast.makeText(this@MainActivity, "No se pudo enviar. Revisa la conexión a internet.", Toast.LENGTH_LONG).show()
                                }
                                restaurarBotonManual()
                            }
                        },
                    )
                }

                override fun onPositionError(error: Throwable) {
                    refresco.removeCallbacks(tiempoLimite)
                    if (!enviandoManual) return
                    Toast.makeText(this@MainActivity, "No se pudo obtener la ubicación. Verifica el GPS.", Toast.LENGTH_LONG).show()
                    restaurarBotonManual()
                }
            }).requestSingleLocation()
        } catch (e: SecurityException) {
            refresco.removeCallbacks(tiempoLimite)
            restaurarBotonManual()
            startActivity(Intent(this, PermisosActivity::class.java))
        }
    }

    /** Vuelve el botón "Enviar ubicación" a su estado normal (quita el "procesando"). */
    private fun restaurarBotonManual() {
        enviandoManual = false
        val boton = findViewById<ImageButton>(R.id.actualizar)
        boton.isEnabled = true
        boton.alpha = 1f
    }

    private var enviandoSOS = false

    /**
     * SOS: muestra una cuenta regresiva de 3 s (para evitar toques accidentales) que se puede
     * cancelar o adelantar con "Enviar ya"; al terminar, envía la alerta.
     */
    private fun confirmarSOS() {
        if (enviandoSOS) return
        // The countdown starts at 3 and ticks every second: the message shows 2, then 1, and the
        // alert is sent when it reaches 0, about 3 s after showing.
        var restante = 3
        val dialogo = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Alerta SOS")
            .setMessage("Enviando en $restante…")
            .setPositiveButton("Enviar ya", null)
            .setNegativeButton("Cancelar", null)
            .setCancelable(false)
            .create()
        val cuenta = object : Runnable {
            override fun run() {
                restante--
                if (restante <= 0) { dialogo.dismiss(); enviarSOS() } else {
                    dialogo.setMessage("Enviando en $restante…")
                    refresco.postDelayed(this, 1000)
                }
            }
        }
        // The buttons are wired after show so both remove the pending countdown. Otherwise a
        // dismissed dialog would still send the alert when the countdown ran out.
        dialogo.setOnShowListener {
            dialogo.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                refresco.removeCallbacks(cuenta); dialogo.dismiss(); enviarSOS()
            }
            dialogo.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                refresco.removeCallbacks(cuenta); dialogo.dismiss()
            }
        }
        dialogo.show()
        refresco.postDelayed(cuenta, 1000)
    }

    /** Obtiene la ubicación actual y envía la alerta SOS al servidor. */
    private fun enviarSOS() {
        // enviarSOS is reachable from the countdown and from "Enviar ya", so a second entry while
        // sending is ignored.
        if (enviandoSOS) return
        if (!Requisitos.todoListo(this)) {
            startActivity(Intent(this, PermisosActivity::class.java))
            return
        }
        val boton = findViewById<Button>(R.id.sos)
        enviandoSOS = true
        boton.isEnabled = false
        boton.text = "Enviando SOS…"
        vibrar()

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val url = prefs.getString("url", getString(R.string.settings_url_default_value))!!

        // Si nada llega en 60 s, el botón se libera SOLO (con aviso).
        val tiempoLimite = Runnable {
            if (enviandoSOS) {
                Toast.makeText(this@MainActivity, "No se pudo enviar el SOS. Inténtalo de nuevo.", Toast.LENGTH_LONG).show()
                restaurarSOS()
            }
        }
        // One deadline covers the fix and all attempts. Five attempts with 4 s gaps spend at least
        // 16 s waiting, plus request time.
        refresco.postDelayed(tiempoLimite, 60_000)

        try {
            PositionProviderFactory.create(this, object : PositionProvider.PositionListener {
                override fun onPositionUpdate(position: Position) {
                    if (!enviandoSOS) return
                    mostrarEnMapa(position.latitude, position.longitude)
                    // The same position is reused for every retry; no new fix is requested.
                    enviarSosConReintento(url, position, 1, tiempoLimite)
                }

                override fun onPositionError(error: Throwable) {
                    refresco.removeCallbacks(tiempoLimite)
                    if (!enviandoSOS) return
                    Toast.makeText(this@MainActivity, "No se pudo obtener la ubicación para el SOS.", Toast.LENGTH_LONG).show()
                    restaurarSOS()
                }
            }).requestSingleLocation()
        } catch (e: SecurityException) {
            refresco.removeCallbacks(tiempoLimite)
            restaurarSOS()
            startActivity(Intent(this, PermisosActivity::class.java))
        }
    }

    /**
     * Envía la alerta SOS con reintentos en primer plano: reintenta cada 4 s hasta 5 intentos.
     * Al confirmar: vibra, muestra "SOS enviada" y restaura el botón de inmediato.
     */
    private fun enviarSosConReintento(url: String, position: Position, intento: Int, tiempoLimite: Runnable) {
        if (!enviandoSOS) return
        val btn = findViewById<Button>(R.id.sos)
        // The label shows the attempt number, for example "Reintentando (3)…".
        btn.text = if (intento == 1) "Enviando SOS…" else "Reintentando ($intento)…"
        RequestManager.sendRequestAsync(
            ProtocolFormatter.formatRequest(url, position, "sos"),
            object : RequestManager.RequestHandler {
                override fun onComplete(success: Boolean) {
                    // A response arriving after the 60 s timeout already restored the button is
                    // ignored.
                    if (!enviandoSOS) return
                    if (success) {
                        refresco.removeCallbacks(tiempoLimite)
                        vibrar()
                        Toast.makeText(this@MainActivity, "✓ Alerta SOS enviada", Toast.LENGTH_LONG).show()
                        restaurarSOS()
                    } else if (intento < 5) {
                        refresco.postDelayed({ enviarSosConReintento(url, position, intento + 1, tiempoLimite) }, 4000)
                    } else {
                        refresco.removeCallbacks(tiempoLimite)
                        Toast.makeText(this@MainActivity, "No se pudo enviar el SOS. Revisa la conexión.", Toast.LENGTH_LONG).show()
                        restaurarSOS()
                    }
                }
            },
        )
    }

    private fun restaurarSOS() {
        enviandoSOS = false
        val boton = findViewById<Button>(R.id.sos)
        boton.isEnabled = true
        boton.text = "SOS"
    }

    /** Patrón de vibración para confirmar la alerta. Silencioso si no hay hardware de vibración. */
    @Suppress("DEPRECATION")
    private fun vibrar() {
        try {
            // The pattern starts with 0 ms delay, then 300 ms on, 150 ms off and 300 ms on. The -1
            // means it does not repeat.
            val patron = longArrayOf(0, 300, 150, 300)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val mgr = getSystemService(VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager
                mgr.defaultVibrator.vibrate(VibrationEffect.createWaveform(patron, -1))
            } else {
                val vib = getSystemService(VIBRATOR_SERVICE) as android.os.Vibrator
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vib.vibrate(VibrationEffect.createWaveform(patron, -1))
                } else {
                    vib.vibrate(patron, -1)
                }
            }
        } catch (_: Exception) {
            // Sin vibrador disponible: no afecta la alerta.
        }
    }

    /** Pide el PIN y, si es correcto, abre la configuración avanzada del administrador. */
    private fun abrirAjustesConPin() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val pinGuardado = prefs.getString(KEY_PIN, PIN_DEFECTO)
        val campo = android.widget.EditText(this).apply {
            // The numeric password variation masks the digits as they are typed.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "PIN"
        }
        val contenedor = FrameLayout(this).apply {
            val pad = 60
            addView(campo, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { leftMargin = pad; rightMargin = pad; topMargin = 20 })
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Acceso de administrador")
            .setView(contenedor)
            .setPositiveButton("Entrar") { _, _ ->
                if (campo.text.toString() == pinGuardado) {
                    startActivity(Intent(this, AjustesActivity::class.java))
                } else {
                    Toast.makeText(this, "PIN incorrecto", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /** Copia el identificador al portapapeles y avisa. */
    private fun copiarIdentificador() {
        val id = findViewById<TextView>(R.id.identificador).text?.toString() ?: return
        val clip = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clip.setPrimaryClip(ClipData.newPlainText("Identificador SGS360", id))
        Toast.makeText(this, "Identificador copiado", Toast.LENGTH_SHORT).show()
    }

    /**
     * Abre WhatsApp directo al soporte con un mensaje listo (identificador, teléfono y versión
     * de Android). Si no hay app de WhatsApp instalada, abre el chat en el navegador.
     */
    private fun abrirWhatsApp() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val id = prefs.getString("id", "")
        val mensaje = "Hola, necesito soporte con SGS360 GPS.\n" +
            "Identificador: $id\n" +
            "Teléfono: ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
        // Encoding keeps the spaces, newlines and colons of the message intact inside the query
        // parameter.
        val texto = Uri.encode(mensaje)
        val api = Uri.parse("https://wa.me/$WHATSAPP_SOPORTE?text=$texto")
        // WhatsApp o WhatsApp Business; si ninguno está instalado, intenta abrir wa.me en el navegador.
        val paquetes = listOf("com.whatsapp", "com.whatsapp.w4b", null)
        // The order is WhatsApp, then WhatsApp Business, then null, which lets any app such as a
        // browser handle the link. The toast only appears when all three fail.
        for (pkg in paquetes) {
            try {
                // setPackage limits the intent to that app; an ActivityNotFoundException moves on
                // to the next option.
                startActivity(Intent(Intent.ACTION_VIEW, api).apply { if (pkg != null) setPackage(pkg) })
                return
            } catch (_: ActivityNotFoundException) {
                // sigue con la siguiente opción
            }
        }
        Toast.makeText(this, "Escríbenos al WhatsApp 300 000 0000", Toast.LENGTH_LONG).show()
    }
}
