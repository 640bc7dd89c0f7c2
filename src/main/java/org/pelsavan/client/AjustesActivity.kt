package org.pelsavan.client

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

/**
 * Ajustes generales — solo contiene cosas que NO son el seguimiento base:
 * protección anti-desinstalación y cambiar el PIN de administrador.
 */
class AjustesActivity : AppCompatActivity() {

    private val dpm: DevicePolicyManager by lazy {
        getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.title = "Ajustes avanzados"

        setContentView(R.layout.main)
    }

    // ============================================================
    // Menú
    // ============================================================
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Agregamos items dinámicamente.
        menu.add(0, 1, 0, "Protección anti-desinstalación")
        menu.add(0, 2, 1, "Cambiar PIN")
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The title is rebuilt on each menu open so it follows activation or removal done
        // elsewhere.
        val activa = dpm.isAdminActive(AdminReceiver.componente(this))
        menu.findItem(1)?.title = if (activa)
            "Protección activa — desactivar" else "Activar protección (no desinstalar)"
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Ids 1 and 2 must match the ids given in onCreateOptionsMenu.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        1 -> { protegerAntiDesinstalacion(); true }
        2 -> { cambiarPin(); true }
        else -> super.onOptionsItemSelected(item)
    }

    // ============================================================
    // ANTI-DESINSTALACIÓN
    // ============================================================
    private fun protegerAntiDesinstalacion() {
        val comp = AdminReceiver.componente(this)
        // This toggles the admin. An active admin is removed at once; otherwise the system consent
        // screen opens, and the admin is activated only if the user accepts there.
        if (dpm.isAdminActive(comp)) {
            dpm.removeActiveAdmin(comp)
            Toast.makeText(this, "Protección desactivada", Toast.LENGTH_SHORT).show()
        } else {
            val i = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, comp)
                .putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "Al activar, este equipo no podrá desinstalar SGS360 GPS sin autorización."
                )
            // The result is not awaited. onPrepareOptionsMenu reads the admin state again the next
            // time the menu opens.
            startActivity(i)
        }
    }

    // ============================================================
    // CAMBIAR PIN
    // ============================================================
    private fun cambiarPin() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "Nuevo PIN (4 dígitos o más)"
        }
        
        // Contenedor básico para el EditText en el diálogo
        val container = android.widget.FrameLayout(this)
        val params = android.widget.FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // These margins are raw pixels, not dp, so their visible size varies with screen density.
        params.leftMargin = 60
        params.rightMargin = 60
        params.topMargin = 20
        container.addView(input, params)

        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Cambiar PIN de administrador")
            .setView(container)
            .setPositiveButton("Guardar") { _, _ ->
                val nuevo = input.text.toString()
                // Only length is checked. Input under 4 characters, including empty, saves nothing
                // and keeps the previous PIN.
                if (nuevo.length >= 4) {
                    PreferenceManager.getDefaultSharedPreferences(this)
                        .edit().putString(MainActivity.KEY_PIN, nuevo).apply()
                    Toast.makeText(this, "PIN actualizado", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "El PIN debe tener al menos 4 dígitos", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
