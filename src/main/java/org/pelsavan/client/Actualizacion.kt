/*
 * Enforces a minimum app version. A background request reads a remote JSON document and stores its
 * required versionCode, notes and version name in the default shared preferences. Later checks
 * compare that stored requirement with the installed versionCode. consultar is the only writer of
 * those preferences, while pendiente, notas and nombre only read them. They therefore report what
 * the last successful fetch saved, or the defaults if no fetch has succeeded. Check results reach
 * callers on the main thread, so callers can update views directly.
 */
package org.pelsavan.client

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Control de versión obligatoria.
 *
 * La app consulta un archivo `version.json` y, si su "versionCode" instalada
 * es menor al requerido, bloquea el uso hasta que el usuario instale la nueva
 * versión.
 */
object Actualizacion {

    const val URL_VERSION = "https://updates.example/app/version.json"
    const val URL_APK = "https://updates.example/app/gps.apk"

    /**
     * These keys are shared by the writer in consultar and the readers below; renaming one orphans
     * the stored value.
     */
    private const val KEY_REQUERIDA = "sgsVersionRequerida"
    private const val KEY_NOTAS = "sgsVersionNotas"
    private const val KEY_NOMBRE = "sgsVersionNombre"

    /** versionCode instalada actualmente en el teléfono. */
    fun versionInstalada(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // API 28 added longVersionCode, which includes the high 32 bits; older releases only
        // expose the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    fun pendiente(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing requirement defaults to 0, so nothing is pending before the first successful
        // fetch. With 42 stored and 41 installed the result is true; with 42 installed it is
        // false.
        return prefs.getLong(KEY_REQUERIDA, 0L) > versionInstalada(context)
    }

    fun notas(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NOTAS, "") ?: ""

    fun nombre(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NOMBRE, "") ?: ""

    /**
     * Consulta el version.json en segundo plano y devuelve (vía callback en el
     * hilo principal) si hay una versión obligatoria pendiente.
     */
    fun consultar(context: Context, alTerminar: (Boolean) -> Unit) {
        val ctx = context.applicationContext
        Thread {
            var conexion: HttpURLConnection? = null
            try {
                // The timestamp makes every URL unique so intermediate caches cannot return an old
                // file, complementing useCaches = false.
                val url = URL("$URL_VERSION?t=${System.currentTimeMillis()}")
                conexion = url.openConnection() as HttpURLConnection
                conexion.connectTimeout = 10_000
                conexion.readTimeout = 10_000
                conexion.useCaches = false
                // Non-200 responses leave the saved values untouched.
                if (conexion.responseCode == HttpURLConnection.HTTP_OK) {
                    val texto = conexion.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(texto)
                    // Missing JSON fields fall back to 0 or empty, so a file without versionCode
                    // lifts any requirement. apply updates memory immediately, so pendiente below
                    // already sees the new values.
                    PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                        .putLong(KEY_REQUERIDA, json.optLong("versionCode", 0L))
                        .putString(KEY_NOTAS, json.optString("notas", ""))
                        .putString(KEY_NOMBRE, json.optString("versionName", ""))
                        .apply()
                }
                conexion.disconnect()
            } catch (e: Exception) {
                conexion?.disconnect()
                // Sin internet o servidor caído: se usa el último valor guardado.
            }
            // This runs after both success and failure, so the callback always reflects the last
            // stored requirement.
            val bloquear = pendiente(ctx)
            Handler(Looper.getMainLooper()).post { alTerminar(bloquear) }
        }.start()
    }
}
