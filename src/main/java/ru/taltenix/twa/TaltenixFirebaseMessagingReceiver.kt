/*
 * Holds the shared-preference keys, intent extras, notification channel names and ids, and server
 * endpoints used by this package's push code, plus one top-level function that forwards chat
 * read-marking to TaltenixNativePush. The preference keys carry the "flutter." prefix, and the
 * file name matches the one the Flutter shared_preferences plugin uses on Android, so values
 * written from Dart under those names can be found here.
 */
package ru.taltenix.twa

import android.content.Context

private const val PREF_TOKEN_KEY = "flutter.taltenix_fallback_taltenix_jwt"

private const val PREF_PENDING_PAYLOAD_KEY =
    "flutter.taltenix_fallback_pending_notification_payload"

private const val PREF_NATIVE_MESSAGE_INBOX_KEY =
    "flutter.taltenix_native_message_inbox_v1"

private const val PREF_NOTIFICATION_ACTIVE_ACCOUNT_KEY =
    "flutter.taltenix_notifications_active_account_id"

private const val PREF_NOTIFICATION_PRIVACY_KEY =
    "flutter.taltenix_notification_privacy_enabled"

private const val PREF_NOTIFICATION_ACTIONS_KEY =
    "flutter.chat_options_v1__notificationActions"

private const val SHARED_PREFS_NAME = "FlutterSharedPreferences"
private const val EXTRA_NOTIFICATION_ID = "notificationId"
private const val EXTRA_CHAT_ID = "chatId"
private const val EXTRA_MESSAGE_ID = "messageId"
private const val EXTRA_PAYLOAD = "payload"
private const val EXTRA_REPLY_ACCOUNT = "replyAccount"
private const val REPLY_INPUT_KEY = "taltenix_reply_text"
/**
 * Internal rather than private so that the other files in this module, such as the messaging
 * service, can pass these endpoints on.
 */
internal const val API_MESSAGES_URL = "https://messenger.example/api/messages"
internal const val API_FCM_TOKEN_URL = "https://messenger.example/api/users/fcm-token"
internal const val API_RUSTORE_TOKEN_URL = "https://messenger.example/api/users/rustore-token/update"
private const val CHANNEL_MESSAGES_PREFIX = "taltenix_messages_v4"
private const val CHANNEL_CALLS = "taltenix_calls_v4"
/**
 * Fixed ids for the two call notifications; posting again under the same id replaces the earlier
 * notification instead of adding another one.
 */
internal const val INCOMING_CALL_NOTIFICATION_ID = 9998
internal const val ACTIVE_CALL_NOTIFICATION_ID = 9999

/**
 * A top-level entry point that forwards to TaltenixNativePush, so callers need not reference that
 * object.
 */
fun markNativeChatNotificationsRead(context: Context, data: Map<String, String>) {
    TaltenixNativePush.markChatNotificationsRead(context, data)
}
