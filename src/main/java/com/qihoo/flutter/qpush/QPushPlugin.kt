/*
 * Dispatches channel method names to PushClientAgent operations and replies through the result
 * object. The constructor publishes itself as the companion instance, which QPushMessageReceiver
 * uses to reach channel, debug and callbacks. onAttachedToEngine must run before any handler,
 * since it creates channel and sets context; onDetachedFromEngine stops the agent and clears
 * context. setAlias and deleteAlias reply later, by storing their result in callbacks for the
 * receiver to answer. The other handlers reply directly, except isNotificationEnabled, which
 * replies through a post to the main looper.
 */
package com.qihoo.flutter.qpush

import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.qihoo.pushsdk.cx.PushClientAgent
import com.qihoo.pushsdk.cx.PushClientConfig
import com.qihoo.pushsdk.utils.AndroidUtils
import com.qihoo.pushsdk.utils.SharePreferenceUtils
import l.a.d.a.i_2
import l.a.d.a.j_2

@SuppressLint("LongLogTag")
class QPushPlugin: io.flutter.embedding.engine.i.a ,j_2.c{

    /**
     * Any use by a handler or by the receiver before onAttachedToEngine throws, because this is
     * lateinit.
     */
    lateinit var channel : j_2
    /**
     * context is null before attach and after detach. The handlers that check it reply with "-1";
     * the others pass null on to PushClientAgent.
     */
    private var context : Context? = null

    /**
     * Set true once setup has started the agent, and reset on detach.
     */
    private var setupDone : Boolean = false

    /**
     * Written only by setup; the receiver reads it to gate its debug channel messages.
     */
    var debug: Boolean = false
        private set

    companion object {

        private const val tag = "| QPush | Flutter | Android | "

        /**
         * Assigned in init, so the most recently constructed plugin wins; reading it before any
         * construction throws.
         */
        lateinit var instance: QPushPlugin
    }

    init {
        instance = this
    }

    /**
     * Keyed by "setAlias" or "deleteAlias", so a second request of the same kind replaces the
     * result stored earlier.
     */
    val callbacks: HashMap<String, j_2.d_2> = HashMap()

    /**
     * A null callback with a method name invokes that channel method; otherwise callback.b gets
     * the map. With both null, the !! throws inside the posted runnable.
     */
    fun runOnMainThread(map: Map<String, Any?>, callback: j_2.d_2?, method: String?) {
        Log.d(tag, "runMainThread:map = $map,method =$method")
        Handler(Looper.getMainLooper()).post {
            if (callback == null && method != null) {
                channel.c(method, map)
               } else {
                callback!!.b(map)
            }
        }
    }


    /**
     * Checks by API level. From N it asks NotificationManager, and an exception there falls
     * through to the final return true. From KITKAT up to N it reflectively calls checkOpNoThrow
     * for OP_POST_NOTIFICATION, and any exception returns false. Below KITKAT it returns true.
     */
    private fun hasNotificationPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val enable = manager.areNotificationsEnabled()
                Log.d(tag, "from NotificationManager enable= $enable")
                return enable
            } catch (e: Exception) {
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                val mAppOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                val appInfo = context.applicationInfo
                val pkg = context.applicationContext.packageName
                val uid = appInfo.uid
                val appOpsClass = AppOpsManager::class.java
                val checkOpNoThrowMethod = appOpsClass.getMethod(
                    "checkOpNoThrow", Integer.TYPE, Integer.TYPE, String::class.java
                )
                val opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION")
                // OP_POST_NOTIFICATION is static, so Field.get ignores the object passed here.
                val value = opPostNotificationValue[Int::class.java] as Int
                val result = checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) as Int
                val enable = result == AppOpsManager.MODE_ALLOWED
                Log.d(tag, "from AppOpsManager enable=$enable")
                return enable
            } catch (e: Exception) {
                return false
            }
        }
        Log.d(tag, "version int < 19 and return true")
        return true
    }


    override fun onAttachedToEngine(flutterPluginBinding: io.flutter.embedding.engine.i.a.b) {
        // The channel must exist before the handler is registered on it, and context is set last.
        channel = j_2(flutterPluginBinding.b(), "com.qihoo.flutter.qpush")
        channel.e(this)
        context = flutterPluginBinding.a()
    }

    override fun onDetachedFromEngine(binding: io.flutter.embedding.engine.i.a.b) {
        channel.e(null)
        // The agent is stopped with the context before it is cleared.
        PushClientAgent.getInstance().stop(context)
        instance.setupDone = false
        context = null
    }

    override fun onMethodCall(call: i_2, result: j_2.d_2) {
        Log.d(tag,"收到的消息方法为："+call.a)
        // Any method name not listed here goes to result.c().
        when (call.a) {
            "getPlatformVersion" -> result.b("Android ${Build.VERSION.RELEASE}")
            "setup" -> handleSetup(call, result);
            "getPushId" ->  handleGetPushId(call, result);
            "setAlias" -> handleSetAlias(call, result);
            "resumePush" -> handleResumePush(call, result);
            "deleteAlias" -> handleDeleteAlias(call, result);
            "isNotificationEnabled" -> handleIsNotificationEnabled(call, result);
            "openSettingsForNotification" -> handleOpenSettings(call, result);
            "stopPush" -> handleStopPush(call, result);
            else -> result.c()
        }
    }

    private fun handleSetup(call: i_2, result: j_2.d_2) {
        Log.d(tag,"setup :" + call.b)
        // Arguments that are not a HashMap throw ClassCastException; a missing "debug" key counts
        // as false.
        val params = call.b() as HashMap<String, Any>
        val debug = params["debug"] as Boolean? ?: false
        Log.d(tag,"用户设置的appId " + params["appid"] as String?)
        this.debug = debug;
        PushClientAgent.getInstance().setDebugLog(context, debug);
        // 不使用 FCM Android 推送服务
        PushClientAgent.getInstance().setSupportFCMPush(context, false);
        // 获得Manifest文件中配置的APP_KEY
        Log.d(tag, "the appkey in build.gradle is ： " + AndroidUtils.getMetaData(context, "APP_KEY"))
        // 获得用户当前的push 开关
        Log.d(tag, "用户当前的push开关为：" + SharePreferenceUtils.getInstance(context).getPushSwitchValue())
        // setNeedRestart(true) precedes start, the same order handleResumePush uses; setupDone is
        // set only after start returns.
        PushClientAgent.getInstance().setNeedRestart(true);
        PushClientAgent.getInstance().start(context);
        instance.setupDone = true
        result.b(null)
    }

   private fun handleGetPushId(call: i_2, result: j_2.d_2) {
        Log.d(tag,"getPushId: ")
        if (context == null) {
            Log.d(tag, "register context is nil.")
            result.a("-1", "context is nil", "")
        } else {
            result.b(PushClientConfig.getDeviceId(context));
        }
    }

    private fun handleSetAlias(call: i_2, result: j_2.d_2) {
        Log.d(tag,"setAlias: ${call.b}");
        // A null or "" alias replies "-1" at once and stores nothing in callbacks.
        val alias = call.b() as String?
        if (alias != null && alias != "") {
            callbacks.put("setAlias", result)
            PushClientAgent.getInstance().setAlias(context, alias)
        } else {
            result.a("-1", "alias can't be null or empty string", "")
        }
    }

    private fun handleResumePush(call: i_2, result: j_2.d_2) {
        Log.d(tag, "resumePush:")
        PushClientAgent.getInstance().setNeedRestart(true);
        PushClientAgent.getInstance().start(context);
        result.b(null)
    }


    private fun handleDeleteAlias(call: i_2, result: j_2.d_2) {
        Log.d(tag,"deleteAlias:")
        // No reply is sent here. The receiver answers once the agent reports the alias result with
        // an empty alias.
        callbacks.put("deleteAlias",result)
        PushClientAgent.getInstance().setAlias(context, null);
    }

    private fun handleIsNotificationEnabled(call: i_2, result: j_2.d_2) {
        Log.d(tag,"isNotificationEnabled: ")
        if (context == null) {
            Log.d(tag,"register context is nil.")
            result.a("-1", "context is nil", "")
        } else {
            val isEnabled = hasNotificationPermission(context!!);
            val map = mapOf<String, Any>("isEnabled" to isEnabled)
            // The non-null result makes runOnMainThread call result.b, for example with
            // {"isEnabled": true}.
            runOnMainThread(map,result, null);
        }
    }

    private fun handleOpenSettings(call: i_2, result: j_2.d_2) {
        Log.d(tag,"openSettingsForNotification: ")
        if (context == null) {
            Log.d(tag,"register context is nil.")
            result.a("-1", "context is nil", "")
        } else {
            val enable = hasNotificationPermission(context!!)
            // The settings screen is opened only when notifications are off.
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
            // Activity.
            if (!enable) {
                try {
                    val intent = Intent()
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val uri = Uri.fromParts("package", context!!.packageName, null)
                    intent.data = uri
                    context!!.startActivity(intent)
                } catch (e: Exception) {
                    Log.d(tag, "openSettings error: $e")
                }
            }
            // The reply goes out whether or not the settings screen opened.
            result.b(null)
        }
    }
    private fun handleStopPush(call: i_2, result: j_2.d_2) {
        Log.d(tag,"stopPush:")
        // setNeedRestart(false) is the reverse of setup and resumePush, and it is applied before
        // stop.
        PushClientAgent.getInstance().setNeedRestart(false);
        PushClientAgent.getInstance().stop(context);
        result.b(null)
    }
}
