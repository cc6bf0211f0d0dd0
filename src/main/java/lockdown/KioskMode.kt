package lockdown

import com.calredex.kiosk.ui.MainActivity

/** Entrada en modo kiosco de la pantalla principal. */
object KioskMode {

    /** Aplica las politicas de propietario y el bloqueo de tareas (o anclaje de pantalla). */
    @JvmStatic
    fun enter(activity: MainActivity) {
        activity.kiosk.applyOwnerPolicies()
        activity.kiosk.enterLockTask(activity)
        MainActivity.kioskStarted = true
    }
}
