package org.pelsavan.client

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL

/** Envía las peticiones al servidor de rastreo. */
object RequestManager {

    private const val TIEMPO_LIMITE = 15_000

    interface RequestHandler {
        fun onComplete(success: Boolean)
    }

    /** Envía la petición y dice si el servidor la aceptó (HTTP 200). */
    private fun sendRequest(request: String): Boolean = try {
        val conexion = URL(request).openConnection() as HttpURLConnection
        conexion.connectTimeout = TIEMPO_LIMITE
        conexion.readTimeout = TIEMPO_LIMITE
        conexion.useCaches = false
        val aceptada = conexion.responseCode == HttpURLConnection.HTTP_OK
        conexion.disconnect()
        aceptada
    } catch (e: Exception) {
        false
    }

    /** Envía en segundo plano y entrega el resultado en el hilo principal. */
    fun sendRequestAsync(request: String, handler: RequestHandler) {
        Thread {
            val aceptada = sendRequest(request)
            Handler(Looper.getMainLooper()).post { handler.onComplete(aceptada) }
        }.start()
    }
}
