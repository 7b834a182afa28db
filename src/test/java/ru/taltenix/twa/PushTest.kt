/*
 * Robolectric tests that feed push payloads into the FCM and RuStore services and MainActivity's
 * notifications channel, then check what each leaves behind. They check the notifications in the
 * shadow NotificationManager, the message inbox kept as JSON in shared preferences, unique
 * WorkManager jobs, requests reaching the messenger server of StandIns, and the rendered
 * home-screen widget. The helpers fcm, message, inbox and only are shared by the tests, and
 * background runs before each one so that pushes arrive as if the app were not running.
 */
package ru.taltenix.twa

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIns
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage as RuStoreMessage

/** The push jobs, each from where it starts: the FCM and RuStore services, the notifications channel, token refresh, the widget. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Read through a getter on each use; the file name and the flutter. prefix on every key match
     * how Flutter's shared_preferences plugin stores values on Android.
     */
    private val prefs get() = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(manager)

    @Before
    fun background() {
        // The test WorkManager runs work on a synchronous executor, so work held back by
        // constraints or delays stays ENQUEUED instead of running, which the first test checks.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // POST_NOTIFICATIONS is a runtime permission from API 33, so without this grant posting
        // could be refused.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // No running process of ours: the app is in the background.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
    }

    /**
     * Each call builds and creates a new service instance; the string given to
     * RemoteMessage.Builder is only its recipient.
     */
    private fun fcm(data: Map<String, String>) =
        Robolectric.buildService(TaltenixFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("x").setData(data).build())

    /**
     * A push from u2 (Ann) to u1 in chat c1; since map plus replaces equal keys, extra pairs
     * override defaults, so "chatId" to "c2" moves the message to chat c2.
     */
    private fun message(id: String, vararg extra: Pair<String, String>) = mapOf(
        "type" to "message", "chatId" to "c1", "messageId" to id, "receiverId" to "u1",
        "senderId" to "u2", "fromName" to "Ann", "body" to "hi $id",
    ) + extra

    /**
     * The inbox is a JSON object keyed by message id; with nothing stored, "{}" gives an empty
     * inbox whose length is 0.
     */
    private fun inbox() = JSONObject(prefs.getString("flutter.taltenix_native_message_inbox_v1", "{}")!!)

    /**
     * single() throws unless exactly one notification is posted, so each call also checks the
     * count.
     */
    private fun only(): Notification = notifications.allNotifications.single()

    @Test
    fun fcmMessagePushShowsStagesDownloadsOnceAndReadClears() {
        fcm(message("m1", "messageType" to "image", "fileUrl" to "/uploads/a.jpg"))
        val shown = only()
        assertEquals("Ann", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("hi m1", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val reply = shown.actions.single()
        assertEquals("Ответить", reply.title.toString())
        assertEquals("taltenix_reply_text", reply.remoteInputs.single().resultKey)
        assertEquals("c1", inbox().getJSONObject("m1").getString("chatId"))
        // The unique work name ends in the message id, so a repeat of m1 maps to the same job
        // name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("taltenix-native-media-m1").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue("taltenix-native-media" in work.tags)

        // Dismissed, then the same message again: it is not shown a second time.
        manager.cancelAll()
        fcm(message("m1", "messageType" to "image", "fileUrl" to "/uploads/a.jpg"))
        assertTrue(notifications.allNotifications.isEmpty())

        fcm(message("m2"))
        assertEquals(1, notifications.allNotifications.size)
        // The read event names only the chat and receiver, yet both m1 and m2 of c1 leave the
        // shade and the inbox ends empty.
        fcm(mapOf("type" to "messages_read", "chatId" to "c1", "receiverId" to "u1"))
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(0, inbox().length())
    }

    @Test
    fun ruStoreMessagePushShowsTheSameNotification() {
        Robolectric.buildService(TaltenixRuStoreMessagingService::class.java).create().get()
            .onMessageReceived(RuStoreMessage(message("m1")))
        assertEquals("Ann", only().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("hi m1", only().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Ответить", only().actions.single().title.toString())
        assertTrue(inbox().has("m1"))
    }

    @Test
    fun markChatReadClearsThatChatOnly() {
        // u1 is the receiverId of every message() push, stored as the active account before the
        // pushes arrive.
        prefs.edit().putString("flutter.taltenix_notifications_active_account_id", "u1").commit()
        fcm(message("m1"))
        fcm(message("m2", "chatId" to "c2"))
        // setup() drives the activity through onCreate, where configureFlutterEngine registers the
        // app's channels on the engine's DartExecutor.
        val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor
        assertEquals(1, dart.ask("taltenix/notifications", "markChatRead", mapOf("data" to mapOf("chatId" to "c1"))).await().answers)
        assertEquals(listOf("m2"), inbox().keys().asSequence().toList())
        // The remaining notification carries its chat under the extra key taltenix.chatId, which
        // shows c1's was the one removed.
        assertEquals("c2", only().extras.getString("taltenix.chatId"))
    }

    /**
     * Polls every 10 ms for up to 10 s, then evaluates once more, so a condition that turned true
     * at the deadline still passes and a timeout yields false for assertTrue instead of hanging.
     */
    private fun waitFor(what: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(10)
        return what()
    }

    @Test
    fun tokenRefreshPostsWithTheStoredBearer() {
        // use closes the server and shuts the providers down even when an assertion throws.
        StandIns.install().use { standIns ->
            val server = standIns.server
            val fcmService = Robolectric.buildService(TaltenixFirebaseMessagingService::class.java).create().get()
            val ruStore = Robolectric.buildService(TaltenixRuStoreMessagingService::class.java).create().get()
            // No stored token: nothing reaches the server.
            fcmService.onNewToken("f0")
            ruStore.onNewToken("r0")
            // Waits until no thread of that name is left, so the empty-request check is not made
            // while an update could still be running.
            assertTrue(waitFor { Thread.getAllStackTraces().keys.none { it.name == "taltenix-push-token-update" } })
            assertTrue(server.requests.isEmpty())

            prefs.edit().putString("flutter.taltenix_fallback_taltenix_jwt", "jwt1").commit()
            fcmService.onNewToken("f1")
            ruStore.onNewToken("r1")
            assertTrue(waitFor { server.fcmTokens["jwt1"] == "f1" && server.rustoreTokens["jwt1"] == "r1" })
            // Every request, from both services, must carry the stored JWT as its bearer.
            assertTrue(server.requests.all { it.headers["Authorization"] == "Bearer jwt1" })
        }
    }

    @Test
    fun messagePushDrawsTheChatRowOfTheWidget() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(HomeWidgetProvider::class.java, R.layout.taltenix_widget)
        fcm(message("m1"))
        val view = widgets.getViewFor(id)
        assertEquals("Ann", view.findViewById<TextView>(R.id.widget_title_1).text.toString())
        assertEquals("hi m1", view.findViewById<TextView>(R.id.widget_text_1).text.toString())
        // One unread message gives the badge "1", and with a single chat the second row is hidden.
        assertEquals("1", view.findViewById<TextView>(R.id.widget_badge_1).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_row_2).visibility)
    }
}
