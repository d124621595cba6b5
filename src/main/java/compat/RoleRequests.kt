/*
 * Checks whether the app holds the call-screening role and builds the intent that asks the user
 * for it.
 */
package compat

import android.app.role.RoleManager
import android.content.Intent

/** The call-screening role, through RoleManager. */
object RoleRequests {
    fun isCallScreeningRoleHeld(rm: RoleManager): Boolean = rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)

    fun createCallScreeningRoleIntent(rm: RoleManager): Intent =
        rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
}
