/*
 * Handles a tap on a push notification. A non-blank payload is written to the preferences file
 * that Flutter's shared_preferences plugin reads (keys with the "flutter." prefix). If the intent
 * has an id, that notification is cancelled. MainActivity is then started with the payload as an
 * extra.
 */
package ru.taltenix.twa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

/**
 * TaltenixNotificationOpenReceiver — BroadcastReceiver для открытия приложения из Android-пуша.
 *
 * Получает клик по уведомлению, сохраняет payload в SharedPreferences
 * и открывает MainActivity.
 */
class TaltenixNotificationOpenReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing payload becomes an empty string. It is not stored, but it is still passed to
        // MainActivity.
        val payload = intent.getStringExtra("payload") ?: ""

        if (payload.isNotBlank()) {
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit()
                .putString("flutter.taltenix_fallback_pending_notification_payload", payload)
                .apply()
        }

        // The default of -1 means no id was given. Only non-negative ids are cancelled.
        val notificationId = intent.getIntExtra("notificationId", -1)
        if (notificationId >= 0) {
            NotificationManagerCompat.from(context).cancel(notificationId)
        }

        val openIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required because the activity is started from a receiver context.
            // CLEAR_TOP and SINGLE_TOP bring an existing MainActivity to the front.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("payload", payload)
        }
        context.startActivity(openIntent)
    }
}
