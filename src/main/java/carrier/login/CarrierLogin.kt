/*
 * Wraps three carrier one-tap login SDKs (CM through GenAuthnHelper, CU through UniAccountHelper,
 * CT through CtAuth) behind a single object and answers a Flutter MethodChannel with maps of code,
 * msg and data. init must run first: it stores a weak Context, reads the app credentials and
 * starts only the SDKs whose id and secret are both present. preLogin then detects the carrier
 * from network info, starts that SDK's pre-login and records the carrier in lastCarrier.
 * oneKeyLogin branches on lastCarrier, so it only works after a preLogin. CT and CU tokens from
 * pre-login are cached in the object's fields, and oneKeyLogin can answer from them without
 * another SDK call.
 */
package carrier.login

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import cn.com.chinatelecom.account.api.CtAuth
import cn.com.chinatelecom.account.api.CtSetting
import cn.com.chinatelecom.account.api.ResultListener

import com.cmic.gen.sdk.auth.GenAuthnHelper
import com.cmic.gen.sdk.auth.GenTokenListener
import com.cmic.gen.sdk.view.GenAuthThemeConfig
import com.cmic.gen.sdk.view.GenCheckBoxListener
import com.cmic.gen.sdk.view.GenCheckedChangeListener
import com.cmic.gen.sdk.view.GenLoginClickListener
import com.cmic.gen.sdk.view.GenLoginPageInListener
import com.unicom.xiaowo.account.shield.UniAccountHelper

import io.flutter.plugin.common.MethodChannel

import java.lang.ref.WeakReference
import java.util.Date
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

object CarrierLogin {
    private val TAG = "LoginManager"

    /**
     * Carrier whose pre-login was last started; only oneKeyLogin reads it, and it stays null
     * (leading to NoSupport) until preLogin has reached a carrier branch.
     */
    private var lastCarrier: Carrier? = null
    /**
     * Weakly held so the object does not keep the Context alive; queryNetworkInfo throws once it
     * has been collected, and any use before init throws because the property is lateinit.
     */
    private lateinit var mContext: WeakReference<Context>
    private var cmHelper: GenAuthnHelper? = null
    private var cuHelper: UniAccountHelper? = null
    private var ctAuth: CtAuth? = null

    /**
     * Both values change only in refreshNetworkType and keep their previous values when the
     * network info lacks the matching field.
     */
    private var carrierType: Carrier = Carrier.Unknow
    private var networkType: NetworkType = NetworkType.NoNet

    private var cmAppId: String? = null
    private var cmAppKey: String? = null
    private var cuAppId: String? = null
    private var cuAppSecret: String? = null
    private var ctAppId: String? = null
    private var ctAppSecret: String? = null
    /**
     * Optional timeout shared by all SDKs; when null, CU falls back to 8000 for pre-login and 5000
     * for auth, CT gets no CtSetting, and CM keeps its own default.
     */
    private var timeout: Int? = null

    /**
     * CT pre-login results, used once by oneKeyLogin and then cleared.
     */
    private var ctAccessCode: String? = null
    private var ctGwAuth: String? = null
    private var ctTokenExpire: Date? = null
    /**
     * CU token and expiry, written by both CU pre-login and CU auth, and reused by oneKeyLogin
     * until the expiry passes.
     */
    private var cuToken: String? = null
    private var cuTokenExpire: Date? = null

    /**
     * Each cast throws ClassCastException if the config holds a value of another type under that
     * key. timeout has to be read before initCmAuthPage, which applies it with setOverTime.
     */
    fun init(ctx: Context, config: HashMap<String, Any?>) {
        this.mContext = WeakReference(ctx)
        Log.d(TAG, "获取的配置参数未：${config.keys}")
        this.cmAppId = config["cmAppId"] as String?
        this.cmAppKey = config["cmAppKey"] as String?
        this.cuAppId = config["cuAppId"] as String?
        this.cuAppSecret = config["cuAppSecret"] as String?
        this.ctAppId = config["ctAppId"] as String?
        this.ctAppSecret = config["ctAppSecret"] as String?
        this.timeout = config["timeout"] as Int?
        if (cmAppId != null && cmAppKey != null) {
            // The CM auth page theme is built here once, so changes to the layout or listeners
            // only take effect after a new init.
            this.initCmAuthPage()
        }
        if (cuAppId != null && cuAppSecret != null) {
            this.initCuSdk()
        }
        if (ctAppId != null && ctAppSecret != null) {
            this.initCtSdk()
        }
    }

    /**
     * Re-reads the network type before deciding, so the carrier used by preLogin and
     * getOperatorType is current. CM and CU need an initialised helper plus a Traffic or
     * WifiTraffic network, while CT relies only on its SDK's isMobileDataEnabled.
     */
    fun isCarrierSupported(): Boolean {
        this.refreshNetworkType()
        return when (this.carrierType) {
            Carrier.ChinaMobile -> {
                if (cmHelper == null) false
                else this.networkType == NetworkType.Traffic || this.networkType == NetworkType.WifiTraffic
            }
            Carrier.ChinaTelecom -> {
                ctAuth?.let{ auth ->
                    Log.d(TAG, "检测电信是否支持：${auth.isMobileDataEnabled}")
                    auth.isMobileDataEnabled
                }?: run {
                    Log.d(TAG, "检测电信是否支持：sdk未初始化")
                    false
                }
            }
            Carrier.ChinaUnicom -> {
                if (cuHelper == null) false
                else this.networkType == NetworkType.Traffic || this.networkType == NetworkType.WifiTraffic
            }
            Carrier.Unknow -> false
        }
    }

    /**
     * Every path answers result exactly once, either directly through replyFlutter or later
     * through the SDK callback listener it registers.
     */
    fun preLogin(result: MethodChannel.Result) {
        val isSupport = isCarrierSupported()
        if (isSupport) {
            when (this.carrierType) {
                Carrier.ChinaMobile -> {
                    if (cmHelper != null) {
                        Log.d(TAG, "开始执行获取移动sdk preLogin")
                        // lastCarrier is set before the request is made, so a failing pre-login
                        // still routes the next oneKeyLogin to this carrier.
                        this.lastCarrier = Carrier.ChinaMobile
                        return cmHelper!!.getPhoneInfo(
                            cmAppId,
                            cmAppKey,
                            PhoneInfoListener(result)
                        )
                    } else {
                        return replyFlutter<PreLoginStatus>(result, PreLoginStatus.CmInitErr, null, null)
                    }
                }
                Carrier.ChinaTelecom -> {
                    ctAuth?.let{ auth ->
                        this.lastCarrier = Carrier.ChinaTelecom
                        // With a timeout of 8000 the setting is CtSetting(4000, 4000, 8000);
                        // integer division rounds odd values down.
                        val setting = timeout?.let { CtSetting(it / 2, it / 2, it) }
                        // The let block always returns, so the elvis branch after it runs only
                        // when ctAuth is null.
                        return auth.requestPreLogin(setting) { ctPreLoginResultStr ->
                            handleCtPreLogin(result, ctPreLoginResultStr)
                        }
                    }?: run {
                        return replyFlutter<PreLoginStatus>(result, PreLoginStatus.CtInitErr, null, null)
                    }
                }
                Carrier.ChinaUnicom -> {
                    return if (cuHelper != null) {
                        this.lastCarrier = Carrier.ChinaUnicom
                        cuHelper!!.login(timeout ?: 8000, UnicomResultListener(result))
                    } else replyFlutter<PreLoginStatus>(result, PreLoginStatus.CuInitErr, null, null)
                }
                else -> {
                    return replyFlutter<PreLoginStatus>(
                        result, PreLoginStatus.NoCarrier,
                        "当前运营商:${this.carrierType}", null
                    )
                }
            }
        } else {
            return replyFlutter<PreLoginStatus>(result, PreLoginStatus.NoSupport, null, null)
        }
    }

    /**
     * Acts only when the current carrier is CM; for the other carriers it does nothing.
     */
    fun quitAuthPage() {
        when (this.carrierType) {
            Carrier.ChinaMobile -> {
                cmHelper?.quitAuthActivity()
            }
            else -> {}
        }
    }

    /**
     * Answers with a two-letter code rather than a status map; anything other than the three known
     * carriers becomes "UN".
     */
    fun getOperatorType(result: MethodChannel.Result) {
        this.refreshNetworkType()
        val operatorType = when (this.carrierType) {
            Carrier.ChinaMobile -> "CM"
            Carrier.ChinaTelecom -> "CT"
            Carrier.ChinaUnicom -> "CU"
            else -> "UN"
        }
        result.success(operatorType)
    }

    /**
     * Assumes preLogin has already run, because the branch is chosen by lastCarrier and not by the
     * current network.
     */
    fun oneKeyLogin(result: MethodChannel.Result) {
        // Shared by the CM page-in and token listeners so that only the first of them to finish
        // replies to result; a Flutter Result can be answered only once.
        val done = AtomicBoolean()
        when (this.lastCarrier) {
            Carrier.ChinaMobile -> {
                if (cmHelper != null) {
                    Log.d(TAG, "开始尝试移动自动登录")
                    cmHelper!!.setPageInListener(LoginPageInListener(done, result))
                    cmHelper!!.loginAuth(
                        cmAppId,
                        cmAppKey,
                        AuthTokenListener(done, result)
                    )
                } else {
                    replyFlutter<LoginStatus>(result, LoginStatus.CmInitErr, null, null)
                }
            }
            Carrier.ChinaTelecom -> {
                ctAuth?.let{
                    ctAccessCode?.let {
                        // A missing expiry counts as 0, which is always in the past, so the branch
                        // below falls through to CtError.
                        val expire = ctTokenExpire?.time ?: 0L
                        val now = Date().time
                        // 计算差值
                        val duration = expire - now
                        if (duration > 0) {
                            replyFlutter<LoginStatus>(
                                result,
                                LoginStatus.CtOk,
                                mapOf(
                                    "token" to it,
                                    "gw_auth" to ctGwAuth,
                                    "operator_type" to "CT",
                                    "device_type" to "Android"
                                ),
                                null
                            )
                            // The CT token is single-use: clearing it here makes a second
                            // oneKeyLogin without a new preLogin reply CtError.
                            this.ctAccessCode = null
                            this.ctGwAuth = null
                            this.ctTokenExpire = null
                            return
                        }
                    }
                    return replyFlutter<LoginStatus>(
                        result,
                        LoginStatus.CtError,
                        null,
                        "token为空或token已失效"
                    )
                }?: run {
                    return replyFlutter<LoginStatus>(result, LoginStatus.CtInitErr, null, null)
                }
            }
            Carrier.ChinaUnicom -> {
                if (cuHelper != null) {
                    // Copied to locals so the null checks also smart-cast them. Unlike CT, the CU
                    // token is not cleared after use.
                    val currentToken = this.cuToken
                    val currentExpire = this.cuTokenExpire
                    
                    // 检查是否有存储的token且在有效期内
                    if (currentToken != null && currentExpire != null) {
                        val now = Date().time
                        val expireTime = currentExpire.time
                        
                        // 如果token未过期，直接返回
                        if (expireTime > now) {
                            Log.d(TAG, "cuToken 存在且有效，直接返回")
                            replyFlutter<LoginStatus>(
                                result,
                                LoginStatus.CuOk,
                                mapOf<Any, Any>(
                                    "token" to currentToken,
                                    "operator_type" to "CU",
                                    "device_type" to "Android"
                                ),
                                "成功获取联通token(预取token)"
                            )
                            return
                        }
                    }
                    
                    // 如果没有token或token已过期，重新获取
                    Log.d(TAG, "cuToken 无效，重新获取认证")
                    // Result arrives asynchronously; handleCuToken replaces the cached token and
                    // its expiry.
                    return cuHelper!!.mobileAuth(
                        timeout ?: 5000
                    ) { authResult -> handleCuToken(result, authResult) }
                } else {
                    return replyFlutter<LoginStatus>(result, LoginStatus.CuInitErr, null, null)
                }
            }
            else -> {
                return replyFlutter<LoginStatus>(result, LoginStatus.NoSupport, null, null)
            }
        }
    }

    /**
     * Parses the CU auth callback, caches the token and expiry, and replies CuOk only when an
     * accessCode is present. The cache is overwritten even when the token is null.
     */
    private fun handleCuToken(result: MethodChannel.Result, authResultStr: String) {
        try {
            val authResult = JSONObject(authResultStr) // 第一次解析
            val data = authResult.optString("resultData")
            // resultData is itself a JSON string inside the outer object, so it has to be parsed a
            // second time; if it is missing or empty, this throws and the catch replies
            // CuParseJsonErr.
            val resultData = JSONObject(data) // 第2次解析
            // optInt yields 0 when the key is absent, giving an expiry equal to the current whole
            // second, so a later oneKeyLogin sees it as expired and requests again.
            val expires: Int = resultData.optInt("expires")
            this.cuToken = JsonUtils.getNullableValue(resultData, "accessCode") as? String
            this.cuTokenExpire = this.computeExpireDate(expires)
            if (this.cuToken != null) {
                replyFlutter<LoginStatus>(
                    result,
                    LoginStatus.CuOk,
                    mapOf("token" to this.cuToken, "operator_type" to "CU", "device_type" to "Android"),
                    "成功获取联通token"
                )
            } else {
                replyFlutter<LoginStatus>(
                    result,
                    LoginStatus.CuError,
                    authResultStr,
                    null
                )
            }
        } catch (e: Exception) {
            replyFlutter<LoginStatus>(result, LoginStatus.CuParseJsonErr, e.toString(), null)
        }
    }

    /**
     * Accepts only an Int result equal to 0 together with a data object. On success it caches
     * accessCode, gwAuth and the expiry for oneKeyLogin and returns the phone number and token.
     */
    private fun handleCtPreLogin(result: MethodChannel.Result, ctPreLoginResultStr: String) {
        Log.i(TAG, "testPreCode ---> result received")
        try {
            val resObj = JSONObject(ctPreLoginResultStr)
            val responseCode = JsonUtils.getNullableValue(resObj, "result") as? Int
            val responseMsg = JsonUtils.getNullableValue(resObj, "msg") as? String ?: ""
            val resultData = JsonUtils.getNullableValue(resObj, "data") as? JSONObject
            Log.d(TAG, "data: ${resultData?.names()}")
            if (responseCode == null || responseCode != 0 || resultData == null) {
                replyFlutter<PreLoginStatus>(result, PreLoginStatus.CtError, ctPreLoginResultStr, responseMsg)
                return
            }
            // expiredTime is treated as seconds by computeExpireDate; a missing value becomes 0
            // and makes the cached token already expired.
            val expireTime = JsonUtils.getNullableValue(resultData, "expiredTime") as? Int ?: 0
            val mobileNum = JsonUtils.getNullableValue(resultData, "number") as? String ?: ""
            this.ctAccessCode = JsonUtils.getNullableValue(resultData, "accessCode") as? String
            this.ctGwAuth = JsonUtils.getNullableValue(resultData, "gwAuth") as? String
            this.ctTokenExpire = this.computeExpireDate(expireTime)
            replyFlutter<PreLoginStatus>(
                result,
                PreLoginStatus.CtOk,
                mapOf<String,String?>("phone" to mobileNum, "token" to this.ctAccessCode),
                "电信预登录成功"
            )
        } catch (e: JSONException) {
            Log.d("Error", e.toString())
            replyFlutter<PreLoginStatus>(
                result,
                PreLoginStatus.CtParseJsonErr,
                "错误信息：$e",
                null)
        }
    }

    /**
     * Updates carrierType and networkType from the operatortype and networktype string fields of
     * the merged network info.
     */
    private fun refreshNetworkType() {
        val info = this.queryNetworkInfo()
        Log.d(TAG, "获取当前网络环境为：${info}")
        if (info != null) {
            (JsonUtils.getNullableValue(info, "operatortype") as? String)?.also { operatortype ->
                this.carrierType = Carrier.fromValue(operatortype)
            }
            (JsonUtils.getNullableValue(info, "networktype") as? String)?.also { networktype ->
                this.networkType = NetworkType.fromValue(networktype)
            }
        }
    }

    /**
     * Takes network info from the CM SDK and checks its operatortype against the code derived from
     * the CT SDK. For example, CM reporting "1" and CT reporting "CT" logs a mismatch, and the
     * info is rewritten to "3".
     */
    private fun queryNetworkInfo(): JSONObject? {
        if (mContext.get() == null) {
            throw Exception("must init first")
        }
        val authHelper = GenAuthnHelper.getInstance(mContext.get())
        val info = authHelper?.getNetworkType(mContext.get())
        val operatorType = info?.let {
            // Falls back to "0" when the CM SDK returns no info, which matches getCarrierCode's
            // default, so no mismatch is logged when neither SDK gives an answer.
            JsonUtils.getNullableValue(it, "operatortype") as String? } ?: "0"
        val supposed = getCarrierCode()
        if (operatorType != supposed) {
            Log.e(TAG, "检测网络环境出现偏差：移动($operatorType), 电信($supposed)")
        }
        // Only the CT answer ("3") overrides the CM result; a disagreement in any other direction
        // is logged but left as the CM SDK reported it.
        if (supposed == "3" && info != null) {
            info.put("operatortype", supposed) // 电信sdk判定为电信时以其结果为准
        }
        return info
    }

    /**
     * Sends the map {code, msg, data} to Flutter, where msg is the given message or else the
     * status's own message.
     */
    private fun <T : LoginResult?> replyFlutter(
        result: MethodChannel.Result,
        status: T,
        data: Any?,
        message: String?
    ) {
        // Any exception, including one from replying to an already answered Result, is logged and
        // swallowed so that SDK callbacks do not crash.
        try {
            Log.d(TAG, "返回的数据为: ${status!!.code}, ${message?:status!!.message}")
            result.success(
                mapOf(
                    "code" to status!!.code,
                    "msg" to (message ?: status!!.message),
                    "data" to data
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "返回flutter数据失败：${e}")
        }
    }

    /**
     * Converts a lifetime in seconds into an absolute Date with the milliseconds dropped. For
     * example, at 1,700,000,000,123 ms with 3600 the result is 1,700,003,600,000 ms.
     */
    private fun computeExpireDate(expireTime: Int): Date {
        return Date((Date().time / 1000L + expireTime) * 1000L)
    }

    /**
     * Maps the CT SDK's CM/CU/CT answer to "1"/"2"/"3". Any other answer, or a missing CT SDK,
     * gives "0".
     */
    private fun getCarrierCode(): String {
        var code = "0"
        val carrier: String? = ctAuth?.getOperatorType()
        Log.d(TAG, "电信sdk获取用户的网络环境为：${carrier}")
        when (ctAuth?.getOperatorType()) {
            "CM" -> code = "1"
            "CU" -> code = "2"
            "CT" -> code = "3"
        }
        return code
    }

    /**
     * Uses the stored Context and credentials, so it has to run after init has assigned them.
     */
    private fun initCtSdk() {
        Log.d(TAG, "开始初始化电信sdk")
        ctAuth = CtAuth.getInstance()
        ctAuth?.init(mContext.get(), this.ctAppId, this.ctAppSecret, null)
    }

    /**
     * Singleton helper from the CU SDK, initialised with the stored Context and credentials.
     */
    private fun initCuSdk() {
        Log.d(TAG, "开始初始化联通sdk")
        cuHelper = UniAccountHelper.getInstance()

        cuHelper?.init(mContext.get(), this.cuAppId, this.cuAppSecret)
    }

    /**
     * Builds the CM authorisation page: a custom content view with back and switch buttons that
     * notify Flutter and close the page, a login button and number field, and privacy terms with
     * checkbox listeners. The result is applied to cmHelper as its theme.
     */
    private fun initCmAuthPage() {
        cmHelper = GenAuthnHelper.getInstance(mContext.get())
        timeout?.let {
            cmHelper?.setOverTime(it)
        }
        GenAuthnHelper.setDebugMode(true)
        // Inflated with no parent, so the view gets no layout params from a root; that is why they
        // are set on the next lines.
        val authContentLayout = LayoutInflater.from(mContext.get()).inflate(LayoutRes.authPage, null)
        // The custom layout fills the auth page.
        authContentLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        (authContentLayout.findViewById<View?>(IdRes.navBack) as ImageView).setOnClickListener { view: View ->
            Log.d(TAG, "移动登录界面nav_back被点击")
            // Flutter is told first, then the auth activity is closed; the pending loginAuth reply
            // is left to the SDK callbacks.
            FlutterOneShotLoginPlugin.instance.channel.invokeMethod("onCmNavBackClick", true)
            cmHelper?.quitAuthActivity()
        }

        (authContentLayout.findViewById<View?>(IdRes.authSwitch) as TextView).setOnClickListener { view: View ->
            Log.d(TAG, "移动登录界面底部切换认证方式按钮被点击")
            FlutterOneShotLoginPlugin.instance.channel.invokeMethod("onCmAuthSwitchClick", true)
            cmHelper?.quitAuthActivity()
        }

        // The offsets, sizes and colours below are passed to GenAuthThemeConfig as literal values.
        val configBuilder = GenAuthThemeConfig.Builder()
        configBuilder.setFitsSystemWindows(true)
        configBuilder.setAuthContentView(authContentLayout)

        //登录按钮文本
        configBuilder.setLogBtn(-1, 44)
        configBuilder.setLogBtnImgPath("cmlogin_btn_bg")
        configBuilder.setLogBtnText("本机号码一键登录", -1, 14, true)
        configBuilder.setLogBtnOffsetY(512)
        configBuilder.setLogBtnClickListener(LoginClickListener())

        configBuilder.setNumberColor(Color.BLACK) //设置手机号码字体颜色
        configBuilder.setNumberSize(28, true) //设置手机号码字体大小
        configBuilder.setNumFieldOffsetY(255)
        configBuilder.setPrivacyAlignment(
            "已阅读并同意用户使用协议及隐私政策\n\$\$运营商条款\$\$",
            "用户使用协议", "https://protocol.example/license.html",
            "隐私政策", "https://protocol.example/privacy_statement.html",
            null, null, null, null
        )
        configBuilder.setPrivacyText(12, -0xb4b4b5, -0x22b6a8, true, false)
        configBuilder.setGenCheckBoxListener(CheckBoxListener())
        configBuilder.setGenCheckedChangeListener(CheckedChangeListener())
        configBuilder.setPrivacyMargin(20, 30)
        configBuilder.setPrivacyOffsetY(459)
        configBuilder.setCheckBoxImgPath("cmlogin_checked", "cmlogin_unchecked", 14, 14)
        configBuilder.setNavTextColor(-0x5f7491)
        configBuilder.setNavColor(Color.WHITE)
        configBuilder.setNavTextSize(19)
        // Separate layout for the clause page, with "clause_back" passed as the name of its back
        // control.
        configBuilder.setClauseLayoutResID(LayoutRes.clausePage, "clause_back")

        val authThemeConfig = configBuilder.build()
        cmHelper?.setAuthThemeConfig(authThemeConfig)
    }

    /**
     * Forwards the start and completion of the CM login button tap to Flutter as events, separate
     * from the token reply.
     */
    internal class LoginClickListener: GenLoginClickListener {
        override fun onLoginClickComplete(context: Context?, jsonObject: JSONObject?) {
            FlutterOneShotLoginPlugin.instance.channel.invokeMethod("onCmLoginClickComplete", true)
            Log.d(TAG, "移动认证页面一键登录按钮onClickComplete~")
        }

        override fun onLoginClickStart(context: Context?, jsonObject: JSONObject?) {
            FlutterOneShotLoginPlugin.instance.channel.invokeMethod("onCmLoginClickStart", true)
            Log.d(TAG, "移动认证页面一键登录按钮onClickStart～")
        }
    }

    /**
     * Registered as the CM SDK's checkbox callback: it sends the SDK's JSON to Flutter and shows a
     * toast asking the user to agree to the terms.
     */
    internal class CheckBoxListener: GenCheckBoxListener {
        override fun onLoginClick(context: Context?, jsonObject: JSONObject?) {
            Log.d(TAG, "移动认证页面setGenCheckBoxListener回调:${jsonObject}")
            FlutterOneShotLoginPlugin.instance.channel.invokeMethod("onCmLoginClick", jsonObject?.toString())
            Toast.makeText(mContext.get(), "请先同意用户协议！", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends every change of the terms checkbox state to Flutter.
     */
    internal class CheckedChangeListener: GenCheckedChangeListener {
        override fun onCheckedChanged(checked: Boolean) {
            Log.d(TAG, "移动认证页面setGenCheckedChangeListener:${checked}")
            FlutterOneShotLoginPlugin.instance.channel.invokeMethod("onCmCheckedChanged", checked)
        }
    }


    /**
     * Final CM loginAuth callback: it replies CmOk when resultCode is "103000" and a token is
     * present, and CmError otherwise, unless the page-in listener has already replied.
     */
    internal class AuthTokenListener(
        private val done: AtomicBoolean,
        private val result: MethodChannel.Result)
        : GenTokenListener {

        override fun onGetTokenComplete(requestCode: Int, jObj: JSONObject) {
            Log.d(TAG, "loginAuth: " + jObj.optString("resultCode"))
            if (done.get()) return
            val resultCode: String? = JsonUtils.getNullableValue(jObj, "resultCode") as? String
            // The message comes from the first of desc, resultString and resultDesc that is a
            // string, and is empty if none is.
            val desc: String = JsonUtils.getNullableValue(
                jObj,
                "desc"
            ) as? String ?: (JsonUtils.getNullableValue(
                jObj,
                "resultString"
            ) as? String ?: (JsonUtils.getNullableValue(
                jObj,
                "resultDesc"
            ) as? String ?: ""))
            val token = JsonUtils.getNullableValue(jObj, "token") as? String
            if (resultCode == "103000" && token != null) {
                // Set on both branches before replying, so the page-in listener stays silent
                // afterwards.
                done.set(true)
                replyFlutter<LoginStatus>(
                    result,
                    LoginStatus.CmOk,
                    mapOf<Any,Any>("token" to token, "operator_type" to "CM", "device_type" to "Android"),
                    desc
                )
            } else {
                done.set(true)
                replyFlutter<LoginStatus>(
                    result,
                    LoginStatus.CmError,
                    jObj.toString(),
                    desc
                )
            }
        }

    }

    /**
     * Watches the CM auth page launch; any code other than "200087" ends the login with
     * CmAuthPageError and blocks the later token reply.
     */
    internal class LoginPageInListener(private val done: AtomicBoolean, private val result: MethodChannel.Result)
        : GenLoginPageInListener {
        override fun onLoginPageInComplete(resultCode: String, jsonObj: JSONObject?) {
            if (done.get()) return
            if (resultCode == "200087") {
                Log.d(TAG, "授权页面被成功拉起")
            } else {
                done.set(true)
                Log.d(TAG, "授权页面其他状态： resultCode($resultCode), jsonObj($jsonObj)")
                // A null jsonObj is sent as the text "null", because Kotlin's toString on a
                // nullable value does not throw.
                replyFlutter<LoginStatus>(
                    result,
                    LoginStatus.CmAuthPageError,
                    jsonObj.toString(),
                    null
                )
            }
        }

    }

    /**
     * CM getPhoneInfo callback for preLogin; it replies CmOk with an empty phone string and no
     * token.
     */
    internal class PhoneInfoListener(private val result: MethodChannel.Result)
        : GenTokenListener {

        override fun onGetTokenComplete(requestCode: Int, jObj: JSONObject) {
            Log.d(TAG, "移动sdk获取： getPhoneInfo 结果为：${jObj}")
            val resultCode = JsonUtils.getNullableValue(jObj, "resultCode") as? String
            val desc = JsonUtils.getNullableValue(
                jObj,
                "desc"
            ) as? String ?: (JsonUtils.getNullableValue(
                jObj,
                "resultString"
            ) as? String ?: (JsonUtils.getNullableValue(
                jObj,
                "resultDesc"
            ) as? String ?: ""))
            // Same success code as in loginAuth; any other code sends the raw JSON and the first
            // available description.
            if (resultCode == "103000") {
                replyFlutter<PreLoginStatus>(
                    result,
                    PreLoginStatus.CmOk,
                    mapOf<String, String?>("phone" to ""),
                    null)
            } else {
                replyFlutter<PreLoginStatus>(
                    result,
                    PreLoginStatus.CmError,
                    jObj.toString(),
                    desc
                )
            }
        }

    }

    /**
     * CU pre-login callback. It caches the accessCode and expiry for oneKeyLogin and replies CuOk
     * only when resultCode is "0" and resultData holds both mobile and accessCode.
     */
    class UnicomResultListener(private val result: MethodChannel.Result): ResultListener, com.unicom.xiaowo.account.shield.ResultListener {
        override fun onResult(res: String) {
            try {
                val jsonObject = JSONObject(res)
                if ("0" == jsonObject.optString("resultCode")) {
                    val data = jsonObject.optString("resultData")
                    if (!TextUtils.isEmpty(data)) {
                        val json = JSONObject(data)
                        val mobile = JsonUtils.getNullableValue(json, "mobile") as? String
                        val expires = JsonUtils.getNullableValue(json, "expires") as? Int ?: 0
                        // The cache is written before the mobile check, so a token is kept for
                        // oneKeyLogin even when this reply is CuError.
                        cuToken = JsonUtils.getNullableValue(json, "accessCode") as String?
                        cuTokenExpire = computeExpireDate(expires)
                        if (mobile != null && cuToken != null) {
                            replyFlutter<PreLoginStatus>(
                                result,
                                PreLoginStatus.CuOk,
                                mapOf("phone" to mobile, "token" to cuToken),
                                null)
                        } else {
                            replyFlutter<PreLoginStatus>(result, PreLoginStatus.CuError, res, null)
                        }
                    } else {
                        replyFlutter<PreLoginStatus>(result, PreLoginStatus.CuError, res, null)
                    }
                } else {
                    replyFlutter<PreLoginStatus>(result, PreLoginStatus.CuError, res, null)
                }
            } catch (e: Exception) {
                replyFlutter<PreLoginStatus>(result, PreLoginStatus.CuParseJsonErr, e.toString(), null)
            }

        }

    }
}
