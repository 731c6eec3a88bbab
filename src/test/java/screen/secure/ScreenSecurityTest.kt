/*
 * Robolectric tests for ScreenSecurityPlugin, called through a BinaryMessenger test double on the
 * SecureApi channels. The plugin is attached to the engine and, in one test, to a real activity.
 * The tests then check FLAG_SECURE on that activity's window, the replies to the apply and
 * isEnabled calls, and the error replies given when no activity is attached.
 */
package screen.secure

import android.app.Activity
import android.view.WindowManager
import com.pelnemex.mooddiary.TestHosts.app
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenSecurityTest {
    private val messenger = BinaryMessenger()
    private val plugin = ScreenSecurityPlugin()
    private val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)

    /**
     * Both helpers send one message through the messenger and return its reply, whose value, code
     * or kind the tests inspect.
     */
    private fun apply(enabled: Boolean) = messenger.call(SecureApi.APPLY, "applySecureMessage", mapOf("enabled" to enabled))
    private fun isEnabled() = messenger.call(SecureApi.IS_ENABLED, "isEnabled", null)

    @Test
    fun appliesAndReportsTheWindowFlag() {
        plugin.onAttachedToEngine(binding)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        apply(true)
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE,
            activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        // The reply reports the state set by the last apply as a map under the key enabled.
        assertEquals(mapOf("enabled" to true), isEnabled().value)
        apply(false)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertEquals(mapOf("enabled" to false), isEnabled().value)
    }

    @Test
    fun withoutAnActivityBothCallsFailAndDetachingRemovesTheChannels() {
        plugin.onAttachedToEngine(binding)
        // With the engine attached but no activity, both calls reply with the error code
        // ActivityMissingException instead of a value.
        assertEquals("ActivityMissingException", isEnabled().code)
        assertEquals("ActivityMissingException", apply(true).code)
        plugin.onDetachedFromEngine(binding)
        // After detaching, nothing handles the channel, so the messenger replies with kind none.
        assertEquals("none", isEnabled().kind)
    }
}
