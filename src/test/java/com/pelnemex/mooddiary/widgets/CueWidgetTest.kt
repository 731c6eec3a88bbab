/*
 * Tests the cue widget, which fetches a friend's card from a loopback API using auth kept in a
 * multi-process MMKV store. It then draws the titles, an emoji bitmap, a background and a click
 * link from that card. place() stores the auth, creates the widget through the shadow
 * AppWidgetManager and waits for the background loads. A theme in Flutter's shared preferences
 * recolours the titles and swaps the background. Missing auth, an error code, a non-JSON body or a
 * failed request must all fall back to the same empty preview state.
 */
package com.pelnemex.mooddiary.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.pelnemex.mooddiary.R
import com.pelnemex.mooddiary.TestHosts
import com.pelnemex.mooddiary.TestHosts.app
import com.pelnemex.mooddiary.TestHosts.image
import com.pelnemex.mooddiary.TestHosts.settle
import com.pelnemex.mooddiary.TestHosts.view
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CueWidgetTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server on a fresh port,
     * and tearDown stops it.
     */
    private val server = TestHosts.Server()
    private val api = "/MoodCalendarSocial/cueInfoWidgets"

    @After
    fun tearDown() = server.close()

    /**
     * A successful answer has code 0, and data carries the sender, name, emoji and a creation time
     * that the widget reformats.
     */
    private fun card(emojiUrl: String) =
        """{"code":0,"msg":"","data":{"send_uid":7,"user_name":"Lin","emoji_url":"$emojiUrl","emoji_name":"开心","create_time":"2026-12-16 09:30:00"}}"""

    /**
     * A null cardAuth only skips writing, so an earlier value would stay in the store; that is why
     * the no-auth case runs first in emptyStateWithoutAuthOrAGoodAnswer.
     */
    private fun place(cardAuth: String? = "dWlkPTEmdG9rZW49YWJj"): View {
        cardAuth?.let { MMKV.mmkvWithID("InterProcessKV", MMKV.MULTI_PROCESS_MODE).putString("cardAuth", it) }
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val id = manager.createWidget(CueWidgetProvider::class.java, R.layout.desktop_cue_widget)
        // The widget loads the card and then its emoji over the network, so this waits longer than
        // the default 300 ms.
        settle(600)
        return manager.getViewFor(id)
    }

    private fun text(root: View, id: String) = (view(root, id) as TextView).text.toString()

    /**
     * The link is the data of the activity that clicking the background starts, or null if no
     * activity starts.
     */
    private fun link(root: View): String? {
        view(root, "cueBg").performClick()
        return shadowOf(app).nextStartedActivity?.dataString
    }

    /**
     * These three checks together define the empty state: the card content is hidden, the preview
     * drawable is shown and the link goes to the cue index page.
     */
    private fun assertEmpty(root: View) {
        assertEquals(View.INVISIBLE, view(root, "cueWrap").visibility)
        assertEquals("widget_cue_preview", image(root, "cueBg"))
        assertEquals("mooddiary://card/index_cue?page=friend&from=widget&cardType=cue", link(root))
    }

    @Test
    fun showsTheFriendsCueCard() {
        server.serve("/emoji.png", TestHosts.png())
        server.serve(api, card(server.url("/emoji.png")).toByteArray())
        val root = place()
        // The recorded request URI must carry type=1 plus the uid and token this test expects from
        // the stored auth value.
        assertTrue(server.requests.contains("$api?type=1&uid=1&token=abc"))
        assertEquals(View.VISIBLE, view(root, "cueWrap").visibility)
        // The first title prefixes the sender name with "From ", the second shows create_time
        // reformatted as month/day hour:minute, and the third shows the emoji name.
        assertEquals(listOf("From Lin", "12/16 09:30", "开心"), listOf("cueTitle1", "cueTitle2", "cueTitle3").map { text(root, it) })
        // Without a theme, the titles keep this fixed default colour.
        assertEquals(0xFFB16B28.toInt(), (view(root, "cueTitle1") as TextView).currentTextColor)
        assertEquals("bitmap", image(root, "cueEmoji"))
        assertEquals("shape_widget_cue_bg", image(root, "cueBg"))
        // The sender's send_uid becomes dest_uid in the friend card link.
        assertEquals("mooddiary://card/cue_friend?dest_uid=7&from=widget&cardType=cue", link(root))
        // The show event is written to the log, which ShadowLog captures as JSON text.
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("\"action\":\"moodcard_show\"") })
    }

    @Test
    fun themeColoursTheTitlesAndABrokenEmojiShowsTheErrorImage() {
        // The theme is committed before placing the widget so that the first draw already reads
        // it; color1 colours the titles and theme_img_pure_s becomes the background.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.WIDGET_THEME", """{"color1":"#336699","theme_img_pure_s":"${server.url("/bg.png")}"}""").commit()
        server.serve("/bg.png", TestHosts.png())
        // The emoji URL points at an unrouted path, so the server answers 404 and the widget falls
        // back to its error image.
        server.serve(api, card(server.url("/missing.png")).toByteArray())
        val root = place()
        assertEquals(0xFF336699.toInt(), (view(root, "cueTitle3") as TextView).currentTextColor)
        assertEquals("bitmap", image(root, "cueBg"))
        assertEquals("widget_emoji_error", image(root, "cueEmoji"))
    }

    @Test
    fun emptyStateWithoutAuthOrAGoodAnswer() {
        server.serve(api, card(server.url("/emoji.png")).toByteArray())
        assertEmpty(place(cardAuth = null))
        server.serve(api, """{"code":401,"msg":"auth","data":null}""".toByteArray())
        assertEmpty(place())
        server.serve(api, "<html>busy</html>".toByteArray())
        assertEmpty(place())
        // With an empty body the server sends a length of -1, so this response is a 500 with no
        // content.
        server.serve(api, ByteArray(0), status = 500)
        assertEmpty(place())
    }
}
