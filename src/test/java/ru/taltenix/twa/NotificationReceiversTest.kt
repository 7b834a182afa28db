package ru.taltenix.twa

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import com.google.firebase.messaging.RemoteMessage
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

/** The notification receivers: a quick reply from a message notification, and a notification open. */
@RunWith(RobolectricTestRunner::class)
class NotificationReceiversTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun replyActionPostsTheReplyAndCancelsTheNotification() {
        // The active account and the token are both "me", so the posted reply carries sender _id
        // "me".
        prefs.edit().putString("flutter.taltenix_notifications_active_account_id", "me")
            .putString("flutter.taltenix_fallback_taltenix_jwt", "me").commit()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A cached process counts as background, so the push is shown rather than left to Flutter.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null)
                .apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }))
        StandIns.install().use { standIns ->
            Robolectric.buildService(TaltenixFirebaseMessagingService::class.java).create().get().onMessageReceived(
                RemoteMessage.Builder("taltenix").setData(mapOf("chatId" to "c1", "messageId" to "m1", "body" to "Привет", "senderId" to "u1", "fromName" to "Анна")).build())
            // single fails unless the push produced exactly one notification.
            val shown = notifications.activeNotifications.single()
            // The reply action is the only action that takes remote input.
            val action = shown.notification.actions.single { it.remoteInputs != null }
            // Fills an intent the way the system does when the user types, with the text under the
            // first remote input's result key.
            fun reply(text: String) = action.actionIntent.send(app, 0, Intent().also { fill ->
                RemoteInput.addResultsToIntent(action.remoteInputs, fill, Bundle().apply { putCharSequence(action.remoteInputs[0].resultKey, text) })
            })

            // A blank reply posts nothing, and the notification stays.
            reply("   ")
            ShadowLooper.idleMainLooper()
            assertNotNull(notifications.getNotification(shown.id))
            // The text is sent with spaces on both sides, and the server is expected to receive it
            // trimmed.
            reply(" Уже иду ")
            // The post runs off the main thread, so the loop idles the main looper until the
            // notification is cancelled or 10 seconds pass.
            val end = System.currentTimeMillis() + 10_000
            while (notifications.getNotification(shown.id) != null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(); Thread.sleep(10)
            }
            assertNull(notifications.getNotification(shown.id))
            // replyToId comes from the pushed messageId m1, and chatId from the pushed chatId.
            val posted = standIns.server.messages.single()
            assertEquals(listOf("c1", "Уже иду", "text", "m1", "me"), listOf(posted.getString("chatId"), posted.getString("content"),
                posted.getString("type"), posted.getString("replyToId"), posted.getJSONObject("sender").getString("_id")))
        }
    }

    @Test
    fun openStoresThePayloadAndStartsMainActivity() {
        val manager = app.getSystemService(NotificationManager::class.java)
        // Posts notification 7 first, so the test can see the receiver cancel it.
        manager.notify(7, Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_stat_taltenix).build())
        // An explicit broadcast to the open receiver, carrying the payload and the id to cancel.
        app.sendBroadcast(Intent(app, TaltenixNotificationOpenReceiver::class.java)
            .putExtra("payload", """{"chatId":"c1"}""").putExtra("notificationId", 7))
        ShadowLooper.idleMainLooper()
        assertEquals("""{"chatId":"c1"}""", prefs.getString("flutter.taltenix_fallback_pending_notification_payload", null))
        assertNull(notifications.getNotification(7))
        // The shadow records started activities, so the receiver's launch can be read back with
        // its extras.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("""{"chatId":"c1"}""", started.getStringExtra("payload"))
    }
}
