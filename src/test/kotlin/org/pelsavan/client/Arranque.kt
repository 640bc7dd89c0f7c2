package org.pelsavan.client

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The start (README), not a test: the app as Android starts it inside Robolectric, its Application
 * from the manifest, then what the launcher intent resolves to, with the stand-in server on loopback
 * as its "url"; prints each screen it shows, following the screens it opens by itself.
 */
class Arranque : Base() {

    @Test
    fun arrancar() {
        println("servidor de rastreo: ${prefs.getString("url", null)}")
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val clase = Class.forName(intent.component!!.className) as Class<Activity>
            val pantalla = Robolectric.buildActivity(clase, intent).setup().get()
            println("== ${clase.simpleName} ${(pantalla as AppCompatActivity).supportActionBar?.title ?: ""}")
            mostrar(pantalla.window.decorView)
            intent = shadowOf(pantalla).nextStartedActivity
        }
    }

    private fun mostrar(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(if (v is Button) "  [${v.text}]" else "  ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) mostrar(v.getChildAt(i))
    }
}
