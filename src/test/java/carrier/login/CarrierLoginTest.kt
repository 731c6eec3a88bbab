/*
 * Tests the one-shot login plugin through its channel under Robolectric for the mobile, unicom and
 * telecom carriers. setUp hands CarrierLogin's lastCarrier field to TestHosts.resetStatic,
 * attaches a new FlutterOneShotLoginPlugin to a new messenger, fakes a SIM with mobile data, and
 * calls init with app ids for all three carriers. Tests then change the device with device and
 * read each reply's map through code and data. The listener classes are also driven directly to
 * check that a call gets only one answer.
 */
package carrier.login

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.cmic.gen.sdk.auth.GenAuthnHelper
import com.pelnemex.mooddiary.TestHosts
import com.pelnemex.mooddiary.TestHosts.app
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class CarrierLoginTest {
    /**
     * JUnit builds one instance per test method, so each test gets its own messenger and no
     * channel handlers from earlier tests.
     */
    private val messenger = BinaryMessenger()
    private val channel = "com.qihoo.flutter.login.one_shot_login"

    /** Every answer a call gets, to see that each call is answered once. */
    private class Answers : MethodChannel.Result {
        /**
         * error records only the code and notImplemented the word itself, so the list's size
         * counts answers of any kind.
         */
        val all = mutableListOf<Any?>()
        override fun success(result: Any?) { all.add(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { all.add(errorCode) }
        override fun notImplemented() { all.add("notImplemented") }
    }

    @Before
    fun setUp() {
        TestHosts.resetStatic(CarrierLogin::class.java, "lastCarrier")
        FlutterOneShotLoginPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        // A SIM with a line number and mobile data on; a later device call in a test overrides it.
        device("46000", mobileData = true)
        call("init", hashMapOf<String, Any?>("cmAppId" to "300011", "cmAppKey" to "key", "cuAppId" to "99166",
            "cuAppSecret" to "secret", "ctAppId" to "8138", "ctAppSecret" to "secret", "timeout" to 8000))
    }

    private fun device(simOperator: String, mobileData: Boolean) {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            setSimOperator(simOperator)
            setLine1Number("13800138000")
        }
        val state = if (mobileData) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        // Only the TYPE_MOBILE entry changes; the detailed state stays CONNECTED while the coarse
        // state follows mobileData.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, state))
    }

    private fun call(method: String, args: Any? = null) = messenger.call(channel, method, args)

    @Suppress("UNCHECKED_CAST")
    private fun code(reply: BinaryMessenger.Reply) = (reply.value as Map<String, Any?>)["code"]

    @Suppress("UNCHECKED_CAST")
    private fun data(reply: BinaryMessenger.Reply) = (reply.value as Map<String, Any?>)["data"] as Map<String, Any?>

    @Test
    fun mobileOneTapLoginThroughTheAuthPage() {
        assertEquals("CM", call("getCarrier").value)
        assertEquals(true, call("isSupport").value)
        val pre = call("preLogin")
        assertEquals(1, code(pre))
        assertEquals(mapOf("phone" to ""), data(pre))
        // While the auth page is open, login has no reply; a press before the box is ticked leaves
        // it unanswered, and only after toggleChecked does pressLogin answer with code 1.
        val login = call("login")
        assertEquals("none", login.kind)
        val page = GenAuthnHelper.getInstance(app).authPage
        page.pressLogin()
        assertEquals("none", login.kind)
        page.toggleChecked()
        page.pressLogin()
        assertEquals(1, code(login))
        assertEquals("CM", data(login)["operator_type"])
        assertTrue((data(login)["token"] as String).isNotEmpty())
        // Each recorded call is "channel method", so split(" ")[1] keeps the method; the expected
        // order follows the two presses and the toggle above.
        assertEquals(listOf("onCmLoginClick", "onCmCheckedChanged", "onCmLoginClickStart", "onCmLoginClickComplete"),
            messenger.takeCallsToDart().map { it.split(" ")[1] })
        // A method the plugin does not handle answers notImplemented.
        assertEquals("notImplemented", call("share").kind)
    }

    @Test
    fun unicomReusesItsTokenUntilItExpires() {
        device("46001", mobileData = true)
        val token = data(call("preLogin"))["token"]
        // Two logins after preLogin return the same token, showing that the unicom token is
        // reused.
        assertEquals(token, data(call("login"))["token"])
        assertEquals(token, data(call("login"))["token"])
        // An answer whose token expires at once: the next login asks mobileAuth for a new one.
        CarrierLogin.UnicomResultListener(Answers()).onResult(
            """{"resultCode":"0","resultData":"{\"mobile\":\"186****6000\",\"accessCode\":\"old\",\"expires\":0}"}""")
        val renewed = call("login")
        // 2 is CuOk; the token must differ from "old", the one whose expiry was just set to 0.
        assertEquals(2, code(renewed))
        assertNotEquals("old", data(renewed)["token"])
    }

    @Test
    fun telecomAccessCodeServesOneLogin() {
        device("46011", mobileData = true)
        // 3 is CtOk.
        assertEquals(3, code(call("preLogin")))
        val login = call("login")
        assertEquals(3, code(login))
        assertEquals("CT", data(login)["operator_type"])
        // The second login answers -32, CtError, so the access code from preLogin serves only the
        // first login.
        assertEquals(-32, code(call("login")))
    }

    @Test
    fun refusalsAndErrorAnswers() {
        // A login before any preLogin answers -1, the code of NoSupport.
        assertEquals(-1, code(call("login")))
        // An empty SIM operator makes preLogin answer -1 as well, not -2.
        device("", mobileData = true)
        assertEquals(-1, code(call("preLogin")))
        device("46000", mobileData = false)
        assertEquals(false, call("isSupport").value)
        device("46001", mobileData = true)
        // Re-init with an empty unicom secret; preLogin then answers CuError (-22).
        call("init", hashMapOf<String, Any?>("cuAppId" to "99166", "cuAppSecret" to ""))
        val refused = call("preLogin")
        assertEquals(-22, code(refused))
        // For a carrier error the data is the carrier's raw JSON string, not a map, so it is
        // parsed here instead of through data().
        assertEquals("1", JSONObject((refused.value as Map<*, *>)["data"] as String).getString("resultCode"))
        val answers = Answers()
        CarrierLogin.UnicomResultListener(answers).onResult("not json")
        // Text that is not JSON gets exactly one answer, CuParseJsonErr (-21); single() fails on
        // none or several.
        assertEquals(-21, (answers.all.single() as Map<*, *>)["code"])
    }

    @Test
    fun pageAndTokenListenersAnswerOnce() {
        val answers = Answers()
        val done = AtomicBoolean()
        // The two listeners share one done flag: the page failure answers -12 first, and the token
        // result that follows is not answered.
        CarrierLogin.LoginPageInListener(done, answers).onLoginPageInComplete("200020", JSONObject())
        CarrierLogin.AuthTokenListener(done, answers).onGetTokenComplete(0, JSONObject("""{"resultCode":"103000","token":"t"}"""))
        assertEquals(listOf(-12), answers.all.map { (it as Map<*, *>)["code"] })
        val later = Answers()
        val done2 = AtomicBoolean()
        // This page result does not answer, so the token result answers 1 and the later page
        // failure on the same flag is ignored.
        CarrierLogin.LoginPageInListener(done2, later).onLoginPageInComplete("200087", JSONObject())
        CarrierLogin.AuthTokenListener(done2, later).onGetTokenComplete(0, JSONObject("""{"resultCode":"103000","token":"t"}"""))
        CarrierLogin.LoginPageInListener(done2, later).onLoginPageInComplete("200020", JSONObject())
        assertEquals(listOf(1), later.all.map { (it as Map<*, *>)["code"] })
    }
}
