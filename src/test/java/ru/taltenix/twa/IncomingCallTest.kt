package ru.taltenix.twa

import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.StandIns

/** The incoming call job: a call push rings, MainActivity's call screen answers, declines or replies, the end push stops it. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each assertion reads the manager's current notifications through a fresh
     * shadow.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * One service instance takes every push in this test, as the messaging service would get them
     * from FCM.
     */
    private val service = Robolectric.buildService(TaltenixFirebaseMessagingService::class.java).create().get()

    /**
     * The message carries only data pairs, which is all the service reads here.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("taltenix").setData(mapOf(*data)).build())

    /**
     * Searches depth-first. It returns this view if it matches, else the first match among the
     * children in order, or null when nothing below matches.
     */
    private fun View.find(test: (View) -> Boolean): View? =
        if (test(this)) this else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(test) } }

    /**
     * Matches a clickable view by the content description "<label> звонок" or by its text, so icon
     * buttons and text buttons are both found; null means the button has left the screen.
     */
    private fun MainActivity.button(label: String) =
        findViewById<View>(android.R.id.content).find { it.isClickable && (it.contentDescription == "$label звонок" || (it as? TextView)?.text == label) }

    @Test
    fun callPushRingsAndTheScreenAnswersDeclinesAndReplies() {
        // The active account and the fallback token are both "me", which is why the quick reply
        // later carries sender _id "me".
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.taltenix_notifications_active_account_id", "me")
            .putString("flutter.taltenix_fallback_taltenix_jwt", "me").commit()
        // The app is in the background, so the push shows natively.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null)
                .apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }))
        StandIns.install().use { standIns ->
            push("callSessionId" to "s1", "chatId" to "c1", "fromName" to "Анна", "senderId" to "u1")
            // The ring is looked up by the fixed id 9998; the same id shows later whether it
            // stopped.
            val ringing = notifications.getNotification(9998)
            assertNotNull(ringing)
            assertEquals(Notification.CATEGORY_CALL, ringing.category)
            assertEquals("Анна", ringing.extras.getString(Notification.EXTRA_TITLE))

            // savedIntent is the Intent inside the full-screen PendingIntent, so the activity
            // starts as the system would start it for the ring.
            val opened = shadowOf(ringing.fullScreenIntent).savedIntent
            val controller = Robolectric.buildActivity(MainActivity::class.java, opened).setup()
            val activity = controller.get()
            val dart = activity.flutterEngine!!.dartExecutor
            assertNotNull(activity.button("Отклонить"))
            // Every quick reply in IncomingCallPresentation must get its own button.
            IncomingCallPresentation.quickReplies.forEach { assertNotNull(activity.button(it)) }

            // Answering sends one "answer" whose JSON string argument carries session s1, cancels
            // the ring and removes the buttons from the screen.
            activity.button("Принять")!!.performClick()
            assertEquals(listOf("answer"), dart.sentOn("taltenix/calls"))
            assertEquals("s1", JSONObject(dart.sent.last().call.arguments as String).getString("callSessionId"))
            assertNull(notifications.getNotification(9998))
            assertNull(activity.button("Принять"))

            // Delivering the call intent again brings the call screen back for the next button.
            controller.newIntent(opened)
            activity.button("Отклонить")!!.performClick()
            assertEquals(listOf("answer", "decline"), dart.sentOn("taltenix/calls"))
            assertNull(activity.button("Отклонить"))

            // A quick reply goes to the chat from a worker thread, then declines.
            controller.newIntent(opened)
            // The reply goes out on a worker thread, so the loop idles the main looper every 10 ms
            // until a third call method arrives or 10 seconds pass; a timeout shows up in the next
            // assertion.
            activity.button("Перезвоню позже")!!.performClick()
            val end = System.currentTimeMillis() + 10_000
            while (dart.sentOn("taltenix/calls").size < 3 && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(); Thread.sleep(10)
            }
            assertEquals(listOf("answer", "decline", "decline"), dart.sentOn("taltenix/calls"))
            // single fails if the reply reached the server zero times or more than once.
            val reply = standIns.server.messages("c1").single()
            assertEquals(listOf("Перезвоню позже", "text", "me"), listOf(reply.getString("content"), reply.getString("type"), reply.getJSONObject("sender").getString("_id")))
            assertNull(activity.button("Отклонить"))

            // The end push of another call keeps this one ringing; its own end push stops it.
            push("callSessionId" to "s2", "chatId" to "c1")
            push("type" to "call_ended", "callSessionId" to "s1")
            assertNotNull(notifications.getNotification(9998))
            push("type" to "call_ended", "callSessionId" to "s2")
            assertNull(notifications.getNotification(9998))
        }
    }
}
