package ru.taltenix.twa

import android.app.Application
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.StandIns

/** The conversation bubble: BubbleActivity over the server's history and the stored lines, and those lines' rules. */
@RunWith(RobolectricTestRunner::class)
class BubbleTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The file Flutter's shared_preferences plugin uses, which is why every key carries the
     * "flutter." prefix.
     */
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val chat = "65f0a1b2c3d4e5f6a7b8c9d0"

    /**
     * Returns the controller rather than the activity, so the test can later pause the bubble,
     * give it a new intent and resume it.
     */
    private fun bubble() = Robolectric.buildActivity(BubbleActivity::class.java, ConversationBubbles.intent(app, "me", chat, "Анна")).setup()

    /**
     * Flattens the view tree depth-first, each parent before its children.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } }).orEmpty()

    private fun BubbleActivity.lines() = findViewById<View>(android.R.id.content).all().mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * Polls every 10 ms for up to 10 s while idling the main looper, then asserts once, so a
     * timeout fails here.
     */
    private fun waitFor(test: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!test() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertTrue(test())
    }

    @Test
    fun bubbleShowsHistoryAndLocalLinesSendsAndClosesWhenGuardedOrSwitched() {
        prefs.edit().putString("flutter.taltenix_notifications_active_account_id", "me")
            .putString("flutter.taltenix_fallback_taltenix_jwt", "me").commit()
        StandIns.install().use { standIns ->
            standIns.server.addMessage("u1", JSONObject().put("chatId", chat).put("content", "Привет").put("type", "text"))
            val now = System.currentTimeMillis()
            // A local line newer than the history stays; one older than its latest line goes once the history loads.
            ConversationBubbles.add(app, "me", chat, ConversationBubbles.Line("m-new", "Анна", "Ещё тут?", now + 60_000, false))
            ConversationBubbles.add(app, "me", chat, ConversationBubbles.Line("m-old", "Анна", "Давнее", now - 60_000, false))
            val bubble = bubble()
            val activity = bubble.get()
            waitFor { "Привет" in activity.lines() }
            assertTrue("Ещё тут?" in activity.lines())
            assertTrue("Давнее" !in activity.lines())

            val views = activity.findViewById<View>(android.R.id.content).all()
            // single() also checks the bubble has exactly one input field.
            val input = views.filterIsInstance<EditText>().single()
            input.setText("Сейчас буду")
            views.single { it.contentDescription == "Отправить" }.performClick()
            // Two server messages (history plus the sent one), one visible copy of the text and a
            // cleared input together show the send finished.
            waitFor { standIns.server.messages(chat).size == 2 && activity.lines().count { it == "Сейчас буду" } == 1 && input.text.isEmpty() }
            val sent = standIns.server.messages(chat).last()
            assertEquals("me", sent.getJSONObject("sender").getString("_id"))
            // The stored line takes the id the server gave the sent message.
            assertEquals(sent.getString("_id"), ConversationBubbles.lines(app, "me", chat).last().id)

            // Another chat, whose history can't be fetched, shows none of the first chat's lines.
            prefs.edit().remove("flutter.taltenix_fallback_taltenix_jwt").commit()
            // The same activity instance receives the new chat, so any view or state left from the
            // first chat would show up here.
            bubble.pause().newIntent(ConversationBubbles.intent(app, "me", "65f0a1b2c3d4e5f6a7b8c9d1", "Борис")).resume()
            assertTrue(activity.lines().none { it == "Привет" || it == "Сейчас буду" })

            // The app lock closes the bubble and clears the stored lines; so does another active account.
            prefs.edit().putBoolean("flutter.taltenix_app_lock_enabled", true).commit()
            // A freshly built bubble is already finishing once the lock is on, and its stored
            // lines are cleared.
            assertTrue(bubble().get().isFinishing)
            assertEquals(emptyList<ConversationBubbles.Line>(), ConversationBubbles.lines(app, "me", chat))
            prefs.edit().putBoolean("flutter.taltenix_app_lock_enabled", false)
                .putString("flutter.taltenix_notifications_active_account_id", "other").commit()
            assertTrue(bubble().get().isFinishing)
        }
    }

    @Test
    fun storedLinesDedupeByIdKeepTwelveExpireAndStayPerAccount() {
        val now = System.currentTimeMillis()
        fun line(id: String, text: String, at: Long = now) = ConversationBubbles.Line(id, "Анна", text, at, false)
        (1..13).forEach { ConversationBubbles.add(app, "me", chat, line("m$it", "t$it")) }
        ConversationBubbles.add(app, "me", chat, line("m5", "t5 again"))
        ConversationBubbles.add(app, "me", chat, line("", "blank"))
        ConversationBubbles.add(app, "me", chat, line("", "blank"))
        // One millisecond past a day old. Trace: after 13 adds, m2–m13 remain; re-adding m5 moves
        // it last; each later add pushes out the front line (m2, m3, m4). That leaves m6–m13, m5,
        // two blanks and m-day, and reading skips m-day, giving the eleven expected texts.
        ConversationBubbles.add(app, "me", chat, line("m-day", "old", now - 24L * 60 * 60 * 1000 - 1))
        // Twelve kept, the repeated id moved last with its new text, blank ids both kept, the day-old one read as gone.
        assertEquals(listOf("t6", "t7", "t8", "t9", "t10", "t11", "t12", "t13", "t5 again", "blank", "blank"),
            ConversationBubbles.lines(app, "me", chat).map { it.text })
        // The same chat under another account reads as empty.
        assertEquals(emptyList<ConversationBubbles.Line>(), ConversationBubbles.lines(app, "other", chat))
    }
}
