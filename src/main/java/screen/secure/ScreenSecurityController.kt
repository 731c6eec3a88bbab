/*
 * Reads and toggles FLAG_SECURE on the window of the Activity supplied through setActivity. Both
 * public operations throw ActivityMissingException while no Activity is set, so setActivity must
 * be called first.
 */
package screen.secure

import android.app.Activity
import android.view.WindowManager
import screen.secure.Messages.SecureMessage
import screen.secure.Messages.SecureState

class ScreenSecurityController {
    private var activity: Activity? = null

    private fun isSecureFlagSet(): Boolean {
        val flags = activity!!.window.attributes.flags
        // The infix and binds tighter than !=, so this evaluates (flags and FLAG_SECURE) != 0; for
        // example, flags with the 0x2000 bit set give true.
        return flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    }

    fun getSecureState(): SecureState {
        if (activity == null) {
            throw ActivityMissingException();
        }

        val secureState = SecureState();
        secureState.setEnabled(isSecureFlagSet())

        return secureState;
    }

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    fun applySecureMessage(message: SecureMessage) {
        val activity = this.activity ?: throw ActivityMissingException()
        val isSecureFlagSet = isSecureFlagSet()
        // A null enabled throws NullPointerException here, and the window flags change only when
        // the requested state differs from the current one.
        if (message.enabled!!) {
            if (!isSecureFlagSet) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        } else {
            if (isSecureFlagSet) {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

}
