/*
 * Turns incoming push data from Firebase and RuStore into app behaviour. Both entry points pass a
 * plain string map to handlePushData, which copies alias keys onto canonical ones and then routes
 * the push as a read sync, a call end, an incoming call or a chat message. A chat message is
 * claimed once in MessageNotificationLedger, staged into a JSON inbox kept in the Flutter
 * SharedPreferences file, handed to NativeMediaDownloadWorker, and then posted with per-account
 * sound, vibration and preview settings. Staging and read-clearing both rewrite that inbox under a
 * lock on this class, so their writes do not overwrite each other. updateDeviceToken sends the
 * push token to a server on a background thread, using the stored bearer token.
 */
package ru.taltenix.twa

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.RemoteMessage

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage as RuStoreRemoteMessage

object TaltenixNativePush {
	/**
	 * The data map is passed unchanged, and the title and body are non-null only when the Firebase
	 * message carries a notification section.
	 */
	fun handleFcmRemoteMessage(context: Context, message: RemoteMessage): Boolean {
		return handlePushData(
			context = context,
			rawData = message.data,
			notificationTitle = message.notification?.title,
			notificationBody = message.notification?.body
		)
	}

	fun handleRuStoreRemoteMessage(context: Context, message: RuStoreRemoteMessage): Boolean {
		// RuStore data values may be null. They become "", so value() skips them in the same way
		// as blank strings.
		return handlePushData(
			context = context,
			rawData = message.data.mapValues { (_, value) -> value ?: "" },
			notificationTitle = message.notification?.title,
			notificationBody = message.notification?.body
		)
	}

	/**
	 * Returns at once. The POST runs on a new named thread and is skipped when
	 * NativeAuthTokenStore returns null. The Boolean result is dropped, so a failure shows only in
	 * the log.
	 */
	fun updateDeviceToken(context: Context, token: String, endpoint: String) {
		if (token.isBlank()) return
		thread(name = "taltenix-push-token-update") {
			val authToken = readAuthToken(context) ?: return@thread
			val body = JSONObject().put("token", token)
			postJson(endpoint, authToken, body)
		}
	}

	fun readAuthToken(context: Context): String? {
		return NativeAuthTokenStore.read(context)
	}

	/**
	 * Returns true only for a 2xx status. Exceptions raised while writing the body or reading the
	 * status are logged and give false. URL parsing and openConnection run before the try, so
	 * their IOException reaches the caller. Connect and read time out after 10 and 15 seconds.
	 */
	@Throws(IOException::class)
	fun postJson(url: String, token: String, body: JSONObject): Boolean {
		val connection = URL(url).openConnection() as HttpURLConnection
		connection.requestMethod = "POST"
		connection.connectTimeout = 10000
		connection.readTimeout = 15000
		connection.doOutput = true
		connection.setRequestProperty("Authorization", "Bearer $token")
		connection.setRequestProperty("Content-Type", "application/json")
		connection.setRequestProperty("X-Client", "taltenix_mobile_native_push/1.1")
		connection.setRequestProperty("User-Agent", "TALTENIX MOBILE")
		return try {
			connection.outputStream.use { stream ->
				stream.write(body.toString().toByteArray(Charsets.UTF_8))
				stream.flush()
			}
			// Reading responseCode completes the request and waits for the status line. The
			// response body is never read.
			val responseCode = connection.responseCode
			if (responseCode !in 200..299) {
				Log.w("TaltenixPush", "POST $url failed with HTTP $responseCode")
			}
			responseCode in 200..299
		} catch (e: Exception) {
			Log.e("TaltenixPush", "POST $url exception: ${e.message}", e)
			false
		} finally {
			connection.disconnect()
		}
	}

	/**
	 * The order of checks matters. Read syncs and call ends are handled before the own-account and
	 * foreground checks, so they take effect even while the app is open. A call end returns false
	 * even after it cancels notifications.
	 */
	private fun handlePushData(
		context: Context,
		rawData: Map<String, String>,
		notificationTitle: String?,
		notificationBody: String?
	): Boolean {
		// A push with no data and no notification text is left to the caller.
		if (rawData.isEmpty() && notificationTitle.isNullOrBlank() && notificationBody.isNullOrBlank()) {
			return false
		}
		// Every later helper reads only canonical keys such as "chatId" and "type", so
		// normalization has to come first.
		val data = normalizeData(rawData)
		if (isReadStatePushData(data)) {
			clearReadMessageNotifications(context, data)
			return true
		}
		if (isCallEndPushData(data)) {
			// The call notifications are cancelled only when IncomingCallPresentation reports that
			// it cancelled something.
			if (IncomingCallPresentation.cancel(context, buildPayload(data))) {
				cancelCallNotifications(context)
			}
			return false
		}
		// Собственные сообщения активного аккаунта не показываются.
		if (isNotificationFromActiveAccount(context, data)) {
			return true
		}
		// На переднем плане нативное уведомление не показывается.
		if (isAppInForeground(context)) {
			return false
		}
		// The notification to cancel is found by recomputing stableNotificationId, with the tag
		// also taken from "notificationTag". It matches only if the earlier push produced the same
		// key. For example, with no messageId or tag, both pushes hash "chat:<chatId>".
		if (pushType(data) in setOf("group_call_ended", "channel_broadcast_ended")) {
			NotificationManagerCompat.from(context).cancel(
				stableNotificationId(
					chatId = value(data, "chatId"),
					messageId = value(data, "messageId"),
					tag = value(data, "tag", "notificationTag")
				)
			)
			return true
		}
		if (isCallPushData(data)) {
			showIncomingCallNotification(
				context = context,
				data = data,
				notificationTitle = notificationTitle,
				notificationBody = notificationBody
			)
			return true
		}
		if (!shouldShowNativeMessage(data, notificationTitle, notificationBody)) {
			return false
		}
		// The preferences are read before the ledger claim but are used only after it.
		val preferences = messageNotificationPreferences(context, data)
		// Одно и то же сообщение показывается только один раз.
		if (!MessageNotificationLedger.claim(context, data)) {
			return true
		}
		// Reactions can still be shown, but they are not staged into the inbox and start no media
		// download.
		if (pushType(data) != "reaction") {
			stageIncomingMessage(context, data)
			NativeMediaDownloadWorker.enqueue(context, data)
		}
		// When the account's "all" switch is off, the message is still claimed and staged and the
		// push counts as handled, but no notification is posted.
		if (preferences.allEnabled) {
			showMessageNotification(context, data, notificationTitle, notificationBody, preferences)
		}
		return true
	}

	/**
	 * The sender is found through four aliases and compared with the active account id that the
	 * Flutter side stores. The result is false when either value is blank.
	 */
	private fun isNotificationFromActiveAccount(context: Context, data: Map<String, String>): Boolean {
		val senderId = value(data, "senderId", "sender_id", "from", "authorId").trim()
		if (senderId.isBlank()) return false
		val activeAccountId = context
			.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
			.getString("flutter.taltenix_notifications_active_account_id", "")
			.orEmpty()
			.trim()
		return activeAccountId.isNotBlank() && senderId == activeAccountId
	}

	private fun messageNotificationPreferences(
		context: Context,
		data: Map<String, String>
	): MessageNotificationPreferences {
		val preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
		// The account is the first non-blank receiver alias, falling back to the active account.
		// When neither exists, the default MessageNotificationPreferences is used.
		val accountId = value(data, "receiverId", "receiver_id", "recipientId", "toUserId", "accountId")
			.trim()
			.ifBlank {
				preferences
					.getString("flutter.taltenix_notifications_active_account_id", "")
					.orEmpty()
					.trim()
			}
		if (accountId.isBlank()) {
			return MessageNotificationPreferences()
		}
		return MessageNotificationPreferences(
			allEnabled = preferences.isPreferenceEnabled(accountId, "all"),
			soundEnabled = preferences.isPreferenceEnabled(accountId, "sound"),
			vibrationEnabled = preferences.isPreferenceEnabled(accountId, "vibration"),
			previewEnabled = preferences.isPreferenceEnabled(accountId, "preview")
		)
	}

	private fun SharedPreferences.isPreferenceEnabled(
		accountId: String,
		kind: String
	): Boolean {
		// A missing key counts as enabled. For example, account "42" and kind "sound" read
		// "flutter.taltenix_notifications_42_sound", which defaults to true.
		return getBoolean("flutter.taltenix_notifications_${accountId}_$kind", true)
	}

	/**
	 * Privacy is off unless the Flutter side has stored true.
	 */
	private fun isNotificationPrivacyEnabled(context: Context): Boolean {
		return context
			.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
			.getBoolean("flutter.taltenix_notification_privacy_enabled", false)
	}

	/**
	 * Each call fills a canonical key from its first non-blank alias and keeps the aliases in
	 * place. Order matters: "type" is filled before "kind". For example, {messageType:"image"}
	 * gives type "image", and then kind is copied from that type, also "image". "name" is an alias
	 * for both fromName and fileName.
	 */
	private fun normalizeData(raw: Map<String, String>): MutableMap<String, String> {
		val data = raw.toMutableMap()
		data.copyMissing("type", "kind", "messageType")
		data.copyMissing("kind", "type", "messageType")
		data.copyMissing("chatId", "chat_id", "conversationId", "conversation_id", "roomId")
		data.copyMissing("messageId", "message_id", "id")
		data.copyMissing("body", "content", "message", "text")
		data.copyMissing("fromName", "senderName", "sender_name", "authorName", "name")
		data.copyMissing("from", "senderId", "sender_id", "authorId")
		data.copyMissing("fromAvatar", "avatar", "senderAvatar", "sender_avatar")
		data.copyMissing("callSessionId", "sessionId", "call_session_id")
		data.copyMissing("callType", "mediaType")
		data.copyMissing("fileUrl", "file_url", "mediaUrl", "media_url")
		data.copyMissing("fileName", "file_name", "name")
		return data
	}

	/**
	 * A blank target counts as missing and gets overwritten. Blank sources are skipped, and when
	 * every source is blank the map is left unchanged.
	 */
	private fun MutableMap<String, String>.copyMissing(target: String, vararg sources: String) {
		if (!this[target].isNullOrBlank()) return
		for (source in sources) {
			val value = this[source]
			if (!value.isNullOrBlank()) {
				this[target] = value
				return
			}
		}
	}

	private fun isReadStatePushData(data: Map<String, String>): Boolean {
		return pushType(data) in setOf("message_read", "messages_read", "read_sync")
	}

	/**
	 * Merges the single messageId with messageIds. messageIds may be a JSON array or a comma list.
	 * For example, "a, b,,c" is not JSON, so the fallback split gives {a, b, c}, while ["a","b"]
	 * is parsed as JSON.
	 */
	private fun readMessageIds(data: Map<String, String>): Set<String> {
		val ids = mutableSetOf<String>()
		val single = value(data, "messageId").trim()
		if (single.isNotEmpty()) ids.add(single)
		val raw = value(data, "messageIds").trim()
		if (raw.isEmpty()) return ids
		try {
			val json = JSONArray(raw)
			for (index in 0 until json.length()) {
				val id = json.optString(index).trim()
				if (id.isNotEmpty()) ids.add(id)
			}
		} catch (_: Exception) {
			raw.split(',')
				.map { it.trim() }
				.filter { it.isNotEmpty() }
				.forEach { ids.add(it) }
		}
		return ids
	}

	/**
	 * Entry point for read events raised outside a push. It normalizes aliases so that the same
	 * keys apply as for pushes.
	 */
	fun markChatNotificationsRead(context: Context, data: Map<String, String>) {
		clearReadMessageNotifications(context, normalizeData(data))
	}

	/**
	 * The ledger and the chat's conversation bubbles are updated first, outside the lock. Under
	 * the lock, every listed id is cancelled and removed from the inbox. When a chatId is given,
	 * so is every stored item of that chat that belongs to this account or has no receiverId and,
	 * when readThrough is set, that MessageNotificationLedger.includes accepts.
	 */
	private fun clearReadMessageNotifications(context: Context, data: Map<String, String>) {
		val chatId = value(data, "chatId").trim()
		val readThrough = value(data, "readThroughMessageId").trim().ifBlank { null }
		val accountId = MessageNotificationLedger.account(context, data)
		MessageNotificationLedger.markRead(
			context,
			accountId,
			chatId,
			readThrough,
			readMessageIds(data)
		)
		if (chatId.isNotEmpty()) ConversationBubbles.forget(context, accountId, chatId)
		synchronized(TaltenixNativePush::class.java) {
			val preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
			// A missing or unparseable inbox is treated as empty, so a corrupt value cannot stop
			// the cancellation.
			val inbox = try {
				JSONObject(preferences.getString("flutter.taltenix_native_message_inbox_v1", "{}") ?: "{}")
			} catch (_: Exception) {
				JSONObject()
			}
			val targetIds = mutableSetOf<String>()
			targetIds.addAll(readMessageIds(data))
			if (chatId.isNotEmpty()) {
				for (storedMessageId in inbox.keys().asSequence().toList()) {
					val item = inbox.optJSONObject(storedMessageId) ?: continue
					val itemReceiverId = item.optString("receiverId")
					val itemChatId = item.optString("chatId").trim()
					if (itemChatId == chatId) {
						// An item with a different non-blank receiverId belongs to another account
						// and stays.
						if (itemReceiverId.isNotBlank() && itemReceiverId != accountId) continue
						if (readThrough != null && !MessageNotificationLedger.includes(
								storedMessageId,
								readThrough
							)) continue
						targetIds.add(storedMessageId)
					}
				}
			}
			// Returning here leaves the synchronized block and releases the lock.
			if (targetIds.isEmpty()) return
			val notificationManager = NotificationManagerCompat.from(context)
			for (messageId in targetIds) {
				// Passing only the messageId gives the key "message:<id>", the same key
				// showMessageNotification uses when a messageId was present. Notifications posted
				// under a tag or chat key are not matched here.
				val notificationId = stableNotificationId(
					chatId = "",
					messageId = messageId,
					tag = ""
				)
				notificationManager.cancel(notificationId)
			}
			// Preferences are rewritten only when an entry was removed, and apply() saves them
			// asynchronously.
			var changed = false
			for (messageId in targetIds) {
				if (inbox.has(messageId)) {
					inbox.remove(messageId)
					changed = true
				}
			}
			if (changed) {
				preferences.edit().putString("flutter.taltenix_native_message_inbox_v1", inbox.toString()).apply()
			}
		}
	}

	/**
	 * Stores a JSON copy of the message, shaped like a chat-list entry and keyed by messageId.
	 * Nothing is stored unless both the message id and the chat id are present. createdAt defaults
	 * to the current ISO-8601 instant, and updatedAt defaults to createdAt.
	 */
	private fun stageIncomingMessage(context: Context, data: Map<String, String>) {
		val messageId = value(data, "messageId").trim()
		val chatId = value(data, "chatId").trim()
		if (messageId.isBlank() || chatId.isBlank()) return
		val createdAt = value(data, "createdAt").ifBlank { Instant.now().toString() }
		val updatedAt = value(data, "updatedAt").ifBlank { createdAt }
		// normalizeData fills "from" rather than "senderId", so this reads the raw senderId first
		// and then falls back to from.
		val senderId = value(data, "senderId", "from")
		val sender = JSONObject()
			.put("_id", senderId)
			.put("id", senderId)
			.put("username", value(data, "fromName", "title"))
			.put("avatar", value(data, "fromAvatar"))
		val message = JSONObject()
			.put("_id", messageId)
			.put("id", messageId)
			.put("chatId", chatId)
			.put("receiverId", MessageNotificationLedger.account(context, data))
			.put("content", value(data, "body", "content", "message", "text"))
			.put("type", value(data, "messageType").ifBlank { "text" })
			.put("fileUrl", value(data, "fileUrl"))
			.put("fileName", value(data, "fileName"))
			.put("duration", value(data, "duration"))
			.put("createdAt", createdAt)
			.put("updatedAt", updatedAt)
			.put("sender", sender)
		// size is added only when mediaSize parses as a Long. For example, "2048" gives 2048, and
		// "2 KB" is left out.
		value(data, "mediaSize").toLongOrNull()?.let { message.put("size", it) }
		synchronized(TaltenixNativePush::class.java) {
			val preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
			val inbox = try {
				JSONObject(preferences.getString("flutter.taltenix_native_message_inbox_v1", "{}") ?: "{}")
			} catch (_: Exception) {
				JSONObject()
			}
			// Putting the same messageId again replaces the stored entry. Eviction takes whichever
			// key keys() returns first.
			inbox.put(messageId, message)
			// Хранится не больше 200 сообщений, старейшие вытесняются.
			while (inbox.length() > 200) {
				val first = inbox.keys().asSequence().firstOrNull() ?: break
				inbox.remove(first)
			}
			preferences.edit().putString("flutter.taltenix_native_message_inbox_v1", inbox.toString()).apply()
		}
	}

	/**
	 * Typing, read and list-update types are never shown, and the listed content types always are.
	 * Any other type is shown when it carries a chat id, message id, body or notification text.
	 * Because pushType turns a blank type into "message", a push without a type always falls in
	 * the shown list.
	 */
	private fun shouldShowNativeMessage(
		data: Map<String, String>,
		notificationTitle: String?,
		notificationBody: String?
	): Boolean {
		val type = pushType(data)
		if (
			type in setOf(
				"typing",
				"typing_start",
				"typing_stop",
				"message_read",
				"messages_read",
				"read",
				"delivered",
				"chat_updated",
				"chat_update",
				"update_chat_list"
			)
		) {
			return false
		}
		if (
			type in setOf(
				"message",
				"support",
				"system",
				"text",
				"image",
				"photo",
				"video",
				"voice",
				"audio",
				"file",
				"document",
				"sticker",
				"video_note",
				"location",
				"contact",
				"poll",
				"reaction",
				"p2p_audio",
				"p2p_video"
			)
		) {
			return true
		}
		return (
			value(data, "chatId").isNotBlank()
				|| value(data, "messageId").isNotBlank()
				|| value(data, "body", "content", "message", "text").isNotBlank()
				|| !notificationTitle.isNullOrBlank()
				|| !notificationBody.isNullOrBlank()
			)
	}

	private fun showMessageNotification(
		context: Context,
		data: Map<String, String>,
		notificationTitle: String?,
		notificationBody: String?,
		preferences: MessageNotificationPreferences
	) {
		// Without the POST_NOTIFICATIONS permission on Android 13+, the message is silently not
		// shown, although it has already been staged.
		if (!canPostNotifications(context)) return

		// The channel must exist before notify(), and its id follows the current sound and
		// vibration settings.
		val channelId = messageChannelId(preferences)
		ensureMessageChannel(context, channelId, preferences)

		val chatType = value(data, "chatType").lowercase().trim()
		val senderName = value(data, "fromName")
		// Group and channel chats prefer the notification title, other chats prefer the sender
		// name. A non-null but blank notificationTitle is kept over the "title" field and then
		// replaced by "TALTENIX".
		val title = when (chatType) {
			"group", "channel" -> notificationTitle ?: value(data, "title").ifBlank { senderName }
			else -> senderName.ifBlank { notificationTitle ?: value(data, "title") }
		}.ifBlank { "TALTENIX" }
		var notificationTitleText = "TALTENIX"
		// A non-null notificationBody is used even when it is blank. "Новое сообщение" replaces
		// only a blank lookup from the data.
		var textBody = notificationBody ?: value(data, "body", "content", "message", "text")
			.ifBlank { "Новое сообщение" }
		// With privacy on or preview off, the title stays "TALTENIX" and the body becomes generic.
		val privacyEnabled = isNotificationPrivacyEnabled(context)
		if (!privacyEnabled && preferences.previewEnabled) {
			notificationTitleText = title
		}
		if (privacyEnabled || !preferences.previewEnabled) {
			textBody = "Новое сообщение"
		}

		val chatId = value(data, "chatId")
		val messageId = value(data, "messageId")
		val tag = value(data, "tag")
		// The same messageId always gives the same id, so a repeated push replaces its
		// notification instead of stacking a second one.
		val notificationId = stableNotificationId(chatId, messageId, tag)
		val payload = buildPayload(data)
		val deepLink = buildChatDeepLink(chatId, messageId, value(data, "senderId", "from"))
		val openIntent = Intent(context, MainActivity::class.java)
			.setAction("FLUTTER_NOTIFICATION_CLICK")
			.setData(deepLink)
			.setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK
					or Intent.FLAG_ACTIVITY_CLEAR_TOP
					or Intent.FLAG_ACTIVITY_SINGLE_TOP
			)
			.putExtra("payload", payload)
			.putExtra("notificationId", notificationId)
		// Using notificationId as the request code gives each notification its own PendingIntent.
		// FLAG_UPDATE_CURRENT refreshes the extras when the same id is posted again.
		val openPendingIntent = PendingIntent.getActivity(
			context,
			notificationId,
			openIntent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
		)
		val soundUri = Uri.parse(
			"android.resource://${context.packageName}/raw/notification"
		)

		val builder = NotificationCompat.Builder(context, channelId)
			.addExtras(Bundle().apply {
				putString("taltenix.chatId", chatId)
				putString("taltenix.messageId", messageId)
				putString("taltenix.accountId", MessageNotificationLedger.account(context, data))
			})
			.setSmallIcon(R.mipmap.ic_launcher)
			.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
			.setContentTitle(notificationTitleText)
			.setContentText(textBody)
			.setStyle(NotificationCompat.BigTextStyle().bigText(textBody))
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setCategory(NotificationCompat.CATEGORY_MESSAGE)
			.setVisibility(
				if (privacyEnabled) {
					NotificationCompat.VISIBILITY_SECRET
				} else {
					NotificationCompat.VISIBILITY_PRIVATE
				}
			)
			.setAutoCancel(true)
			.setOnlyAlertOnce(true)
			.setShowWhen(true)
			.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
			.setSound(if (preferences.soundEnabled) soundUri else null)
			.setVibrate(
				if (preferences.vibrationEnabled) {
					// Vibration pattern: start at 0 ms, vibrate 250 ms, pause 180 ms, vibrate 250
					// ms.
					longArrayOf(0, 250, 180, 250)
				} else {
					null
				}
			)
			.setContentIntent(openPendingIntent)

		val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
		// Actions are added only with privacy off and a chat id. "Открыть" also depends on a
		// Flutter chat option, and the reply action is left out for channels.
		if (!privacyEnabled && !chatId.isNullOrBlank()) {
			if (prefs.getBoolean("flutter.chat_options_v1__notificationActions", false)) {
				builder.addAction(
					android.R.drawable.ic_menu_view,
					"Открыть",
					openPendingIntent
				)
			}
			val accountId = MessageNotificationLedger.account(context, data)
			if (chatType != "channel") {
				builder.addAction(
					buildReplyAction(context, chatId, messageId, notificationId, accountId)
				)
			}
		}

		// Пузыри и домашние поверхности — только когда текст сообщения виден.
		if (!privacyEnabled && preferences.previewEnabled && !chatId.isNullOrBlank()) {
			val accountId = MessageNotificationLedger.account(context, data)
			ConversationBubbles.decorate(
				context, builder, accountId, chatId, chatType, messageId,
				notificationTitleText, senderName, textBody, notificationId,
			)
			HomeSurfaces.onMessage(context, chatId, notificationTitleText, textBody)
		}

		NotificationManagerCompat
			.from(context)
			.notify(notificationId, builder.build())
	}

	private fun showIncomingCallNotification(
		context: Context,
		data: Map<String, String>,
		notificationTitle: String?,
		notificationBody: String?
	) {
		val payload = buildPayload(data)
		IncomingCallPresentation.show(
			context,
			payload,
			value(data, "fromName").ifBlank { notificationTitle ?: "TALTENIX" }
		)
	}

	private fun buildReplyAction(
		context: Context,
		chatId: String?,
		messageId: String?,
		notificationId: Int,
		accountId: String
	): NotificationCompat.Action {
		// Because the data Uri includes the account, chat and message, intents for different
		// messages do not match each other under Intent.filterEquals.
		val intent = Intent(context, TaltenixNotificationReplyReceiver::class.java)
			.setData(
				Uri.Builder()
					.scheme("taltenix")
					.authority("notification-reply")
					.appendPath(accountId)
					.appendPath(chatId.orEmpty())
					.appendPath(messageId.orEmpty())
					.build()
			)
			.putExtra("replyAccount", accountId)
			.putExtra("chatId", chatId.orEmpty())
			.putExtra("messageId", messageId.orEmpty())
			.putExtra("notificationId", notificationId)
		// The request code is notificationId shifted by 100000. The intent is FLAG_MUTABLE because
		// the system must write the RemoteInput text into it.
		val pendingIntent = PendingIntent.getBroadcast(
			context,
			100_000 + notificationId,
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
		)
		// The reply text arrives under this key, so the receiver must read the same one.
		val remoteInput = RemoteInput.Builder("taltenix_reply_text")
			.setLabel("Введите сообщение")
			.build()
		return NotificationCompat.Action.Builder(
			android.R.drawable.ic_menu_send,
			"Ответить",
			pendingIntent
		)
			.addRemoteInput(remoteInput)
			.setAllowGeneratedReplies(true)
			.setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
			.build()
	}

	/**
	 * The id encodes sound and vibration, because a channel's settings cannot be changed by the
	 * app once it exists on Android 8+. For example, sound on and vibration off gives
	 * "taltenix_messages_v4_sound_steady".
	 */
	private fun messageChannelId(preferences: MessageNotificationPreferences): String {
		val sound = if (preferences.soundEnabled) "sound" else "silent"
		val vibration = if (preferences.vibrationEnabled) "vibration" else "steady"
		return "taltenix_messages_v4_${sound}_${vibration}"
	}

	private fun ensureMessageChannel(
		context: Context,
		channelId: String,
		preferences: MessageNotificationPreferences
	) {
		// Notification channels exist only on Android 8+.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
		val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// An existing channel is left untouched. Other sound and vibration combinations use other
		// ids, built by messageChannelId.
		if (manager.getNotificationChannel(channelId) != null) return

		val soundUri = Uri.parse(
			"android.resource://${context.packageName}/raw/notification"
		)
		val audioAttributes = AudioAttributes.Builder()
			.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			.setUsage(AudioAttributes.USAGE_NOTIFICATION)
			.build()
		val channel = NotificationChannel(
			channelId,
			"Сообщения",
			NotificationManager.IMPORTANCE_HIGH
		).apply {
			description = "Уведомления о новых сообщениях"
			enableVibration(preferences.vibrationEnabled)
			setSound(
				if (preferences.soundEnabled) soundUri else null,
				if (preferences.soundEnabled) audioAttributes else null
			)
		}
		manager.createNotificationChannel(channel)
	}

	internal fun ensureCallChannel(context: Context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
		val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		val existing = manager.getNotificationChannel("taltenix_calls_v4")
		// The channel is created when it is missing, or when its importance has dropped below
		// HIGH.
		if (existing != null && existing.importance >= NotificationManager.IMPORTANCE_HIGH) return

		val soundUri = Uri.parse(
			"android.resource://${context.packageName}/raw/ringtone_incoming"
		)
		val audioAttributes = AudioAttributes.Builder()
			.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
			.build()
		val channel = NotificationChannel(
			"taltenix_calls_v4",
			"Звонки",
			NotificationManager.IMPORTANCE_HIGH
		).apply {
			description = "Входящие звонки TALTENIX"
			enableVibration(true)
			setSound(soundUri, audioAttributes)
		}
		manager.createNotificationChannel(channel)
	}

	/**
	 * The key is the messageId first, then the tag, then the chatId. Otherwise it is a time-based
	 * key, so unrelated pushes do not share an id. The mask keeps the id between 0 and 268435455,
	 * so adding 100000 in buildReplyAction stays within Int.
	 */
	private fun stableNotificationId(chatId: String?, messageId: String?, tag: String?): Int {
		val key = when {
			!messageId.isNullOrBlank() -> "message:$messageId"
			!tag.isNullOrBlank() -> "tag:$tag"
			!chatId.isNullOrBlank() -> "chat:$chatId"
			else -> "fallback:${System.currentTimeMillis()}"
		}
		return key.hashCode() and 0x0fffffff
	}

	/**
	 * kind is "call" for call pushes. The listed group, broadcast, support and system types are
	 * kept as they are, and everything else is "message". Many fields fall back to related keys:
	 * for example, groupId falls back to chatId, and fromName falls back to title.
	 */
	private fun buildPayload(data: Map<String, String>): String {
		val type = pushType(data)
		val kind = when {
			isCallPushData(data) -> "call"
			type in setOf(
				"support",
				"system",
				"channel_broadcast",
				"channel_broadcast_started",
				"channel_broadcast_ended",
				"group_call_started",
				"group_call_invite",
				"group_call_ended"
			) -> type
			else -> "message"
		}
		// A push counts as video when a video flag is truthy or callType is "video". callType is
		// written as given, or derived from that flag when blank.
		val isVideo = truthy(value(data, "isVideo", "video"))
			|| value(data, "callType").equals("video", ignoreCase = true)
		return JSONObject()
			.put("kind", kind)
			.put("messageType", value(data, "messageType", "type", "kind").ifBlank { "message" })
			.put("chatId", value(data, "chatId"))
			.put("messageId", value(data, "messageId"))
			.put("replyToMessageId", value(data, "replyToMessageId", "messageId"))
			.put("receiverId", value(data, "receiverId", "from"))
			.put("url", value(data, "url"))
			.put("tag", value(data, "tag"))
			.put("title", value(data, "title"))
			.put("body", value(data, "body", "content", "message", "text"))
			.put("from", value(data, "from", "callId"))
			.put("fromName", value(data, "fromName", "title"))
			.put("fromAvatar", value(data, "fromAvatar"))
			.put("fileUrl", value(data, "fileUrl"))
			.put("fileName", value(data, "fileName"))
			.put("duration", value(data, "duration"))
			.put("callId", value(data, "callId"))
			.put("groupCallId", value(data, "groupCallId", "callId"))
			.put("groupId", value(data, "groupId", "chatId"))
			.put("callSessionId", value(data, "callSessionId"))
			.put("broadcastId", value(data, "broadcastId"))
			.put("callType", value(data, "callType").ifBlank { if (isVideo) "video" else "voice" })
			.put("isVideo", isVideo)
			.toString()
	}

	private fun buildChatDeepLink(chatId: String?, messageId: String?, senderId: String?): Uri {
		val builder = Uri.Builder()
			.scheme("taltenix")
			.authority("chat")
		if (!chatId.isNullOrBlank()) {
			builder.appendPath(chatId)
		}
		if (!messageId.isNullOrBlank()) {
			builder.appendQueryParameter("messageId", messageId)
		}
		if (!senderId.isNullOrBlank()) {
			builder.appendQueryParameter("senderId", senderId)
		}
		return builder.build()
	}

	/**
	 * Below Android 13 there is no runtime notification permission to check.
	 */
	private fun canPostNotifications(context: Context): Boolean {
		return (
			Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
				|| ContextCompat.checkSelfPermission(
					context,
					Manifest.permission.POST_NOTIFICATIONS
				) == PackageManager.PERMISSION_GRANTED
			)
	}

	private fun cancelCallNotifications(context: Context) {
		NotificationManagerCompat
			.from(context)
			.apply {
				cancel(INCOMING_CALL_NOTIFICATION_ID)
				cancel(ACTIVE_CALL_NOTIFICATION_ID)
			}
	}

	/**
	 * True only when this process reports FOREGROUND or a more important (lower) value. When the
	 * service or the process list is unavailable, the app counts as in the background, so
	 * notifications are still shown.
	 */
	private fun isAppInForeground(context: Context): Boolean {
		val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
			?: return false
		val processes = activityManager.runningAppProcesses ?: return false
		val currentPid = android.os.Process.myPid()
		return processes.any {
			it.pid == currentPid &&
				it.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
		}
	}

	private fun isCallPushData(data: Map<String, String>): Boolean {
		// Завершающие пуши не считаются входящим звонком, даже если в них
		// есть `callSessionId`, поэтому проверяются первыми.
		if (isCallEndPushData(data)) return false

		// An explicit call type is enough to count as a call.
		when (pushType(data)) {
			"call:incoming", "incoming_call", "call", "call_incoming" -> return true
		}

		// Any non-blank session id marks the push as a call, whatever its type.
		if (value(data, "callSessionId").trim().isNotEmpty()) {
			return true
		}

		// A callId alone is not enough: one of the hint keys must also be present, even with an
		// empty value. For example, {callId:"7", isVideo:""} counts as a call.
		return value(data, "callId").trim().isNotEmpty()
			&& (
				data.containsKey("callType")
					|| data.containsKey("isVideo")
					|| data.containsKey("video")
				)
	}

	private fun isCallEndPushData(data: Map<String, String>): Boolean {
		return pushType(data) in setOf(
			"call_end",
			"call:end",
			"call_ended",
			"call_cancel",
			"call_cancelled",
			"call_rejected",
			"call_missed"
		)
	}

	/**
	 * Example: kind " Image " gives "image", and data with no type key at all gives "message".
	 */
	private fun pushType(data: Map<String, String>): String {
		return value(data, "type", "kind", "messageType").lowercase().trim().ifBlank { "message" }
	}

	private fun truthy(value: String): Boolean {
		val normalized = value.lowercase().trim()
		// "video" also counts as true, so a flag field may carry the media word itself.
		return normalized == "true" || normalized == "1" || normalized == "yes" || normalized == "video"
	}

	/**
	 * Returns the value of the first key whose value is not blank, and "" otherwise, never null.
	 */
	private fun value(data: Map<String, String>, vararg keys: String): String {
		for (key in keys) {
			val value = data[key]
			if (!value.isNullOrBlank()) return value
		}
		return ""
	}
}
