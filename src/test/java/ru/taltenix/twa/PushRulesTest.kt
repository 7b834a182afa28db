package ru.taltenix.twa

import android.Manifest
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules under the push jobs, each seen as push in, notification and inbox out. */
@RunWith(RobolectricTestRunner::class)
class PushRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val shown get() = shadowOf(manager).allNotifications

    @Before
    fun background() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
    }

    private fun push(vararg data: Pair<String, String>) =
        TaltenixNativePush.handleFcmRemoteMessage(app, RemoteMessage.Builder("x").setData(mapOf(*data)).build())

    private fun message(id: String, vararg extra: Pair<String, String>) = push(
        "chatId" to "c1", "messageId" to id, "receiverId" to "u1", "senderId" to "u2", "fromName" to "Ann", "body" to "hi", *extra,
    )

    private fun inbox() = JSONObject(prefs.getString("flutter.taltenix_native_message_inbox_v1", "{}")!!)
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun aliasKeysAreNormalized() {
        // messageType alone gives the type; a blank chatId is filled from chat_id.
        push(
            "messageType" to "photo", "chatId" to " ", "chat_id" to "c9", "message_id" to "m9", "content" to "look",
            "senderName" to "Bob", "sender_id" to "u2", "receiver_id" to "u1", "media_url" to "/uploads/p.jpg",
        )
        assertEquals("Bob", shown.single().title())
        assertEquals("look", shown.single().text())
        val staged = inbox().getJSONObject("m9")
        assertEquals("c9", staged.getString("chatId"))
        assertEquals("u1", staged.getString("receiverId"))
        assertEquals("photo", staged.getString("type"))
        assertEquals("Bob", staged.getJSONObject("sender").getString("username"))
        assertEquals("/uploads/p.jpg", staged.getString("fileUrl"))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("taltenix-native-media-m9").get().size)
    }

    @Test
    fun callEndAndReadPushesAreToldApart() {
        assertTrue(push("type" to "call:incoming", "callSessionId" to "k1", "fromName" to "Ann"))
        assertEquals("Ann", shadowOf(manager).getNotification(9998).title())
        // An end push carries the session id too, yet ends the call rather than ringing.
        assertFalse(push("type" to "call_ended", "callSessionId" to "k1"))
        assertTrue(shown.isEmpty())
        // A callId rings only with a call type; without one it is a message.
        push("callId" to "k2", "callType" to "video", "fromName" to "Bob")
        assertEquals("Входящий видеозвонок", shadowOf(manager).getNotification(9998).text())
        manager.cancelAll()
        message("m1", "callId" to "k3")
        assertEquals("hi", shown.single().text())
        assertTrue(inbox().has("m1"))

        // Typing and a bare "read" are neither shown nor clear anything; message_read clears.
        assertFalse(push("type" to "typing", "chatId" to "c1", "messageId" to "m2"))
        assertFalse(push("type" to "read", "chatId" to "c1", "receiverId" to "u1"))
        assertEquals(1, shown.size)
        assertTrue(push("type" to "message_read", "chatId" to "c1", "receiverId" to "u1"))
        assertTrue(shown.isEmpty())
        assertEquals(0, inbox().length())
    }

    @Test
    fun preferencesFollowTheReceiverThenTheActiveAccount() {
        prefs.edit().putString("flutter.taltenix_notifications_active_account_id", "u3")
            .putBoolean("flutter.taltenix_notifications_u3_sound", false)
            .putBoolean("flutter.taltenix_notifications_u1_all", false).commit()
        // The receiver's "all off" wins over the active account; the message is still staged.
        message("m1")
        assertTrue(shown.isEmpty())
        assertTrue(inbox().has("m1"))
        // No receiver: the active account's settings (sound off) choose the channel.
        message("m2", "receiverId" to "")
        assertEquals("taltenix_messages_v4_silent_vibration", shown.single().channelId)
        // The active account's own message is not shown or staged.
        message("m3", "receiverId" to "", "senderId" to "u3")
        assertFalse(inbox().has("m3"))
        // In the foreground nothing is shown or staged.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            RunningAppProcessInfo(app.packageName, android.os.Process.myPid(), null).apply { importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND },
        ))
        assertFalse(message("m4", "receiverId" to ""))
        assertEquals(1, shown.size)
        assertFalse(inbox().has("m4"))
    }

    @Test
    fun privacyAndPreviewHideTheText() {
        prefs.edit().putBoolean("flutter.taltenix_notifications_u1_preview", false).commit()
        message("m1")
        val noPreview = shown.single()
        assertEquals("TALTENIX", noPreview.title())
        assertEquals("Новое сообщение", noPreview.text())
        assertEquals(Notification.VISIBILITY_PRIVATE, noPreview.visibility)
        assertEquals("Ответить", noPreview.actions.single().title.toString())

        manager.cancelAll()
        prefs.edit().remove("flutter.taltenix_notifications_u1_preview")
            .putBoolean("flutter.taltenix_notification_privacy_enabled", true).commit()
        message("m2")
        val private = shown.single()
        assertEquals("TALTENIX", private.title())
        assertEquals("Новое сообщение", private.text())
        assertEquals(Notification.VISIBILITY_SECRET, private.visibility)
        assertNull(private.actions)
    }

    @Test
    fun ledgerClaimsOnceAndReadStateMovesForward() {
        val data = mapOf("receiverId" to "u1", "chatId" to "c1", "messageId" to "m1")
        assertTrue(MessageNotificationLedger.claim(app, data))
        assertFalse(MessageNotificationLedger.claim(app, data))
        assertTrue(MessageNotificationLedger.claim(app, data + ("receiverId" to "u2")))
        // Without a full identity every claim passes.
        assertTrue(MessageNotificationLedger.claim(app, mapOf("chatId" to "c1", "messageId" to "m1")))
        // Reactions are keyed by sender and emoji.
        val like = data + mapOf("type" to "reaction", "senderId" to "u2", "emoji" to "+")
        assertTrue(MessageNotificationLedger.claim(app, like))
        assertFalse(MessageNotificationLedger.claim(app, like))
        assertTrue(MessageNotificationLedger.claim(app, like + ("emoji" to "*")))

        // A read push through the third id clears the first and third messages, not the fifth.
        val ids = (1..5).map { "00000000000000000000000$it" }
        message(ids[0]); message(ids[2]); message(ids[4])
        push("type" to "messages_read", "chatId" to "c1", "receiverId" to "u1", "readThroughMessageId" to ids[2])
        assertEquals(listOf(ids[4]), shown.map { it.extras.getString("taltenix.messageId") })
        assertEquals(listOf(ids[4]), inbox().keys().asSequence().toList())
        // An older watermark does not move it back; an exact id is read on its own.
        MessageNotificationLedger.markRead(app, "u1", "c1", ids[0], setOf("m7"))
        val claim = { id: String -> MessageNotificationLedger.claim(app, mapOf("receiverId" to "u1", "chatId" to "c1", "messageId" to id)) }
        assertFalse(claim(ids[1]))
        assertFalse(claim("m7"))
        assertTrue(claim(ids[3]))
    }
}
