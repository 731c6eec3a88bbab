/*
 * Forwards events from the SDK base class to the Flutter side and to a package-scoped
 * "<package>.action.updateUI" broadcast. Every override except g sends such a broadcast with a
 * text summary. Most overrides also call QPushPlugin.instance.channel, passing a map from
 * buildMessageMap; the connect, disconnect and token events reach the channel only when
 * QPushPlugin.instance.debug is true. Alias events are matched to a result that handleSetAlias or
 * handleDeleteAlias stored in QPushPlugin.instance.callbacks, answered on the main looper, and
 * then removed. Every path relies on QPushPlugin.instance and its lateinit channel being set, or
 * the access throws.
 */
package com.qihoo.flutter.qpush

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.qihoo.manufacturer.PushMessageModel
import com.qihoo.pushsdk.utils.LogUtils
import l.a.d.a.j_2

class QPushMessageReceiver : com.qihoo.pushsdk.cx.c() {

    /**
     * 将从 SDK 回调中获得的消息对象转换成响应参数给 MethodChannel 调用
     */

    private fun buildMessageMap(message: PushMessageModel): Map<String, Any?> {
        // Keys copy the PushMessageModel field names one to one, and values are typed Any? because
        // fields may be null.
        return mapOf(
            "title" to message.title,
            "description" to message.description,
            // passThrough 下的数据
            "content" to message.content,
            "icon" to message.icon,
            "messageId" to message.messageId,
            "messageSource" to message.messageSource,
            "messageType" to message.messageType,
            "token" to message.token,
            "alias" to message.alias,
            "notify_image" to message.notify_image,
            "passThrough" to message.passThrough,
            "isRing" to message.isRing,
            "isLight" to message.isLight,
            "isVibrate" to message.isVibrate,
            "isClearable" to message.isClearable,
            "laterAction" to message.laterAction,
            "jumpTo" to message.jumpTo,
            "jumpData" to message.jumpData,
            "selfChannelId" to message.selfChannelId
        )
    }

    /**
     * 将别名设置和删除的回调封装成独立方法，便于loop 进行处理
     */

    private fun handleAliasResult(
        action: String,
        message: PushMessageModel,
        callback: j_2.d_2
    ) {
        // The two action strings must match the keys QPushPlugin uses when storing results.
        // message.aliasSuccess chooses between passing a code "0" map to callback.b and calling
        // callback.a with "-1".
        if(action == "setAlias") {
            if (message.aliasSuccess) {
                val dataMap =  mapOf("code" to "0",
                                     "data" to message.alias,
                                     "msg" to "setAlias success")
                callback.b(dataMap)
            } else {
               callback.a("-1", "setAlias fail", "")
            }
        } else if (action == "deleteAlias") {
            if (message.aliasSuccess) {
                val dataMap =  mapOf("code" to "0",
                                     "data" to message.alias,
                                     "msg" to "deleteAlias success")
                callback.b(dataMap)
            } else {
               callback.a("-1", "deleteAlias  fail", "")
            }
        }
        // The pending callback is dropped after one reply, so a later alias event with no new
        // request finds nothing in callbacks and is ignored.
        QPushPlugin.instance.callbacks.remove(action)
    }

    /**
     * setPackage keeps the broadcast inside this app, and the action is prefixed with the package
     * name; receivers read the text from the "msg" extra.
     */
    private fun sendUpdateBroadcast(context: Context, message: String) {
        LogUtils.d("test_new_receive", "send_message:$message")
        val intent = Intent()
        intent.action = context.packageName + ".action.updateUI"
        intent.setPackage(context.packageName)
        intent.putExtra("msg", message)
        context.sendBroadcast(intent)
    }

    /**
     * The broadcast goes out on every call, but the channel only hears of it in debug mode.
     */
    override fun a(context: Context) {
        sendUpdateBroadcast(context, "onConnected")
        LogUtils.d("QPushMessageReceiver", "QPushMessageReceiver onConnected")
        if (QPushPlugin.instance.debug) {
            val dataMap = mapOf("debug" to "onConnected")
            QPushPlugin.instance.channel.c("onReceiveDebugMessage", dataMap)
        }
    }

    override fun b(context: Context) {
        sendUpdateBroadcast(context, "onDisconnected")
        LogUtils.d("QPushMessageReceiver", "QPushMessageReceiver onDisconnected")
        if (QPushPlugin.instance.debug) {
           val dataMap = mapOf("debug" to "onDisconnected")
           QPushPlugin.instance.channel.c("onReceiveDebugMessage", dataMap)
        }
    }

    /**
     * The notification map is sent as "onReceiveNotification" whatever the debug flag is, after
     * the broadcast.
     */
    override fun d(context: Context, message: PushMessageModel) {
        LogUtils.d("QPushMessageReceiver", "onNotificationMessageArrived: $message");
        val content = """
             接收到通知栏消息
             messageId:${message.messageId}
             title:${message.title}
             description:${message.description}
             source:${message.messageSource}
             jumpData:${message.jumpData}
             """.trimIndent()
        LogUtils.d("QPushMessageReceiver", content)
        sendUpdateBroadcast(context, content)
        val dataMap = buildMessageMap(message)
        QPushPlugin.instance.channel.c("onReceiveNotification", dataMap)
    }

    /**
     * Unlike d, this sends the channel call before the broadcast.
     */
    override fun e(context: Context, message: PushMessageModel) {
        LogUtils.d("QPushMessageReceiver", "onNotificationMessageClicked: $message");
        val content = """
             接收到通知栏消息被点击
             messageId:${message.messageId}
             title:${message.title}
             description:${message.description}
             source:${message.messageSource}
             jumpData:${message.jumpData}
             """.trimIndent()
        LogUtils.d("QPushMessageReceiver", content)
        val dataMap = buildMessageMap(message)
        QPushPlugin.instance.channel.c("onOpenNotification", dataMap)
        sendUpdateBroadcast(context, content)
    }

    /**
     * 接收到服务器发送的自定义透传消息时的回调
     */
    override fun f(context: Context, message: PushMessageModel) {
        // The summary includes content, which is the pass-through payload; the full map is sent as
        // "onReceiveMessage" without a debug check.
        val content = """
             接收到透传消息，开发者可自定义格式
             messageId:${message.messageId}
             content:${message.content}
             source:${message.messageSource}
             """.trimIndent()
        LogUtils.d("QPushMessageReceiver", "onReceivePassThroughMessage : $message");
        LogUtils.d("QPushMessageReceiver", content);
        sendUpdateBroadcast(context, content)
        val dataMap = buildMessageMap(message)
        QPushPlugin.instance.channel.c("onReceiveMessage", dataMap)
    }

    /**
     * The action is inferred from the result rather than carried with it. A non-empty alias such
     * as "abc" maps to setAlias, while an empty or null alias (what handleDeleteAlias requests by
     * passing null) maps to deleteAlias. With no stored result the event is only logged and
     * nothing is broadcast.
     */
    override fun g(context: Context, message: PushMessageModel) {
        LogUtils.d("QPushMessageReceiver", "recevice onSetAlias is : $message")
        val action = if(!TextUtils.isEmpty(message.alias)) {
            "setAlias"
        } else {
            "deleteAlias"
        }
        LogUtils.d("QPushMessageReceiver", "要查询的 action is : $action, 查到的值为： ${QPushPlugin.instance.callbacks.keys}")
        val callback = QPushPlugin.instance.callbacks[action]
        if (callback == null) {
            LogUtils.d("QPushMessageReceiver", "callback is null")
            return
        }
        // The reply and the removal from callbacks both run on the main looper, not on the thread
        // that delivered this event.
        Handler(Looper.getMainLooper()).post() {
            handleAliasResult(action, message, callback)
        }

    }

    override fun h(context: Context, message: PushMessageModel) {
        // Example: source "X" with token "t1" gives "X \n 注册成功的Token:t1\n"; with an empty token
        // the text is the source alone.
        var content:String = message.messageSource;
        if (!TextUtils.isEmpty(message.token)) {
            content += " \n 注册成功的Token:${message.token}" + "\n"
        }
        LogUtils.d("QPushMessageReceiver", "onToken: $message");
        LogUtils.d("QPushMessageReceiver", "第三方辅助通道返回的信息： $content");
        sendUpdateBroadcast(context, content)
        if(QPushPlugin.instance.debug) {
            val dataMap = buildMessageMap(message)
            QPushPlugin.instance.channel.c("onReceiveDebugMessage", dataMap)
        }
    }
}
