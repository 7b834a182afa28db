/*
 * Sends a quick reply typed into a push notification. The reply is dropped if it is for an account
 * other than the active one. Otherwise the text is read from RemoteInput and, on a background
 * thread, posted as a JSON text message with the stored auth token. The notification is cancelled
 * only after a successful post.
 */
package ru.taltenix.twa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

import org.json.JSONObject

/**
 * TaltenixNotificationReplyReceiver — BroadcastReceiver для быстрого ответа из Android-пуша.
 *
 * Получает ответ из RemoteInput, проверяет auth_token и активный аккаунт,
 * отправляет ответ на сервер, закрывает уведомление.
 */
class TaltenixNotificationReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val replyAccountId = intent.getStringExtra("replyAccount") ?: ""
        val activeAccountId = prefs.getString("flutter.taltenix_notifications_active_account_id", "") ?: ""

        // The reply is dropped only when both account ids are non-blank and differ. If either id
        // is blank, the reply goes ahead.
        if (replyAccountId.isNotBlank() && activeAccountId.isNotBlank() && replyAccountId != activeAccountId) {
            return
        }

        val replyResults = RemoteInput.getResultsFromIntent(intent)
        val replyText = replyResults?.getCharSequence("taltenix_reply_text")?.toString()?.trim().orEmpty()
        val chatId = intent.getStringExtra("chatId") ?: ""
        val messageId = intent.getStringExtra("messageId") ?: ""
        val notificationId = intent.getIntExtra("notificationId", -1)

        // Blank text after trimming, or a missing chatId, ends here without any network call.
        if (replyText.isBlank() || chatId.isBlank()) {
            return
        }

        // goAsync keeps the broadcast alive while the thread runs. The finally block calls finish
        // on every path, including the early return when no token exists.
        val pendingResult = goAsync()
        Thread {
            try {
                val authToken = TaltenixNativePush.readAuthToken(context)
                // Without a token nothing is sent and the notification stays.
                if (authToken.isNullOrBlank()) return@Thread

                val body = JSONObject()
                    .put("chatId", chatId)
                    .put("content", replyText)
                    .put("type", "text")
                // replyToId is added only when the intent carried a messageId.
                if (messageId.isNotBlank()) {
                    body.put("replyToId", messageId)
                }

                val success = TaltenixNativePush.postJson(
                    API_MESSAGES_URL,
                    authToken,
                    body,
                )

                // A failed post, or a missing notification id, leaves the notification showing.
                if (success && notificationId >= 0) {
                    NotificationManagerCompat.from(context).cancel(notificationId)
                }
            } finally {
                pendingResult.finish()
            }
        }.apply {
            name = "taltenix-notification-reply"
            start()
        }
    }
}
