/*
 * Declares the device-admin receiver and builds the ComponentName that device-policy calls use to
 * identify it.
 */
package org.pelsavan.client

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context

/** Receptor de administrador de dispositivo. */
class AdminReceiver : DeviceAdminReceiver() {

    companion object {
        fun componente(context: Context): ComponentName {
            return ComponentName(context, AdminReceiver::class.java)
        }
    }
}
