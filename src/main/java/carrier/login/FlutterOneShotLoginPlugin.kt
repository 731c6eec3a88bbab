/*
 * Routes calls from a Flutter method channel to CarrierLogin: each known method name triggers one
 * CarrierLogin call or a direct reply, and any other name gets notImplemented. The application
 * context is captured when the engine attaches, and "init" can succeed only after that. Creating
 * the plugin also publishes it as the companion's instance.
 */
package carrier.login

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** FlutterOneShotLoginPlugin */
class FlutterOneShotLoginPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  lateinit var channel : MethodChannel

  private var context: Context? = null

  companion object {
    // 引用单例
    lateinit var instance: FlutterOneShotLoginPlugin
  }

  init {
    // Each construction overwrites instance, so it points to the most recently created plugin;
    // reading it before any plugin exists throws UninitializedPropertyAccessException.
    instance = this
  }

  private fun initSdk(call: MethodCall, result: Result) {
    Log.d("OneShotLoginPlugin", "initSdk :${call.arguments}")

    val argMap = call.arguments<HashMap<String, Any?>>()

    // When context is still null because init arrived before engine attach, the elvis branch
    // replies with code -100 instead of the code 0 success map.
    context?.let {
      CarrierLogin.init(it, argMap)
      result.success(mapOf("code" to 0, "msg" to "初始化成功"))
    }?: result.success(mapOf("code" to -100, "msg" to "初始化失败，context为空"))
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext

    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.qihoo.flutter.login.one_shot_login")
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is cleared; context and instance keep their values after detach.
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when(call.method) {
      "preLogin" -> {
        CarrierLogin.preLogin(result)
        return
      }

      "login" -> {
        CarrierLogin.oneKeyLogin(result)
        return
      }
      "getPlatformVersion" -> {
        result.success("Android ${android.os.Build.VERSION.RELEASE}")
        return
      }

      "isSupport" -> {
        val isSupport = CarrierLogin.isCarrierSupported()
        result.success(isSupport)
        return
      }

      "getCarrier" -> {
        CarrierLogin.getOperatorType(result)
        return
      }

      "init" -> {
        initSdk(call, result)
        return
      }

      "closeCMAuthPage" -> {
        CarrierLogin.quitAuthPage()
        result.success(true)
        return
      }
    }

    // Reached only when no branch matched, because every branch above returns early.
    result.notImplemented()
  }
}
