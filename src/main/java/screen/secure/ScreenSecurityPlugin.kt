/*
 * Exposes ScreenSecurityController to Flutter through SecureApi. The controller is created on
 * engine attach, given the current Activity across attach, detach and configuration-change cycles,
 * and dropped on engine detach. Each call from Flutter is passed straight to the controller.
 */
package screen.secure

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import screen.secure.Messages.SecureHandler
import screen.secure.Messages.SecureMessage
import screen.secure.Messages.SecureState

/** ScreenSecurityPlugin */
class ScreenSecurityPlugin : FlutterPlugin, SecureHandler, ActivityAware {

    private var controller: ScreenSecurityController? = null

    override fun applySecureMessage(message: SecureMessage?) {
        // Throws NullPointerException when no controller exists or when the message is null.
        controller!!.applySecureMessage(message!!)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // If the engine has not attached yet, controller is null and the Activity is not stored.
        controller?.setActivity(binding.activity)
    }

    override fun onDetachedFromActivity() {
        // 当 Activity 被销毁(表示用户和当前 App 已经没有直接交互) 的时候
        // 我们应该清除 activity,以免造成内存泄漏
        controller?.setActivity(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Configuration changes reuse the normal attach and detach paths, so the new Activity
        // replaces the old one.
        this.onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        this.onDetachedFromActivity()
    }

    override fun isEnabled(): SecureState? {
        // Throws NullPointerException outside the engine-attached period, and
        // ActivityMissingException from the controller when no Activity is set.
        return controller!!.getSecureState()
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        SecureApi.setUp(binding.binaryMessenger, this);
        this.controller = ScreenSecurityController()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        SecureApi.setUp(binding.binaryMessenger, null);
        controller = null
    }
}
