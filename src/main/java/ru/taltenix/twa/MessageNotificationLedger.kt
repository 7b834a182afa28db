/*
 * Deduplicates incoming message notifications and tracks what has been read, storing both as JSON
 * strings in a private SharedPreferences file. claim records a per-account identity under "seen"
 * and refuses identities already seen or covered by the "read" state. markRead advances that state
 * and then cancels matching live notifications, using "seen" entries to find exact message IDs.
 * Both entry points are synchronized on the object, so their read-modify-write of the same
 * preferences does not interleave within the process.
 */
package ru.taltenix.twa

import android.app.NotificationManager
import android.content.Context
import org.json.JSONObject

/**
 * Persists claimed message notification keys and read high-water marks, and cancels
 * active Android notifications covered by the read state.
 */
object MessageNotificationLedger {
    private const val PREFS = "taltenix_message_notification_ledger_v1"
    /**
     * Upper bound on stored seen keys and, separately, on exact read IDs; the oldest are evicted
     * first.
     */
    private const val MAX_SEEN = 2000
    /**
     * Seven days in milliseconds; seen entries older than this are pruned on each claim.
     */
    private const val WEEK = 604_800_000L
    private val objectId = Regex("^[0-9a-fA-F]{24}$")

    /** First trimmed value among [keys] that is neither blank nor "null", else "". */
    fun first(data: Map<String, String>, vararg keys: String): String = keys
        .asSequence()
        .map { data[it].orEmpty().trim() }
        .firstOrNull { it.isNotBlank() && it != "null" }
        .orEmpty()

    /**
     * Resolves the receiving account from the payload, falling back to the account id stored in
     * Flutter's shared preferences under its "flutter." prefix.
     */
    fun account(context: Context, data: Map<String, String>): String =
        first(data, "receiverId", "receiver_id", "recipientId", "recipient_id", "accountId")
            .ifBlank {
                context.getSharedPreferences(
                    "FlutterSharedPreferences",
                    Context.MODE_PRIVATE
                ).getString("flutter.taltenix_notifications_active_account_id", "")
                    .orEmpty()
            }

    /**
     * Both IDs must be 24 hex characters; because the lengths match, case-insensitive string order
     * equals numeric order, e.g. an ID ending 0a is included through one ending 0b but not through
     * one ending 09.
     */
    fun includes(message: String, through: String): Boolean =
        objectId.matches(message) && objectId.matches(through) &&
            message.lowercase() <= through.lowercase()

    /**
     * Missing or malformed stored JSON becomes an empty object instead of throwing.
     */
    private fun json(raw: String?): JSONObject =
        try { JSONObject(raw ?: "{}") } catch (_: Exception) { JSONObject() }

    /** Returns false when this identity was already claimed or read; true otherwise. */
    @Synchronized
    fun claim(context: Context, data: Map<String, String>): Boolean {
        val account = account(context, data)
        val chat = first(data, "chatId", "chat_id", "conversationId", "conversation_id", "roomId", "dialogId")
        val message = first(data, "messageId", "message_id", "msgId", "msg_id", "_id", "id")
        // Without a full identity nothing is stored and the notification is allowed.
        if (account.isBlank() || chat.isBlank() || message.isBlank()) return true
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val isReaction = first(data, "type", "kind") == "reaction"
        val read = json(prefs.getString("read", null))
        // Reactions skip the read check; a message is refused if the chat watermark reaches it or
        // its exact ID was marked read.
        if (!isReaction && (includes(message, read.optString("$account:$chat")) || read.has("$account:id:$message"))) return false
        val seen = json(prefs.getString("seen", null))
        val key = if (isReaction) {
            // Without an eventId a reaction is keyed by message, sender and emoji, so a repeat of
            // the same reaction is refused.
            val event = first(data, "eventId").ifBlank { "$message:${first(data, "senderId", "from")}:${first(data, "emoji", "reaction")}" }
            "$account:reaction:$event"
        } else "$account:message:$message"
        val now = System.currentTimeMillis()
        // Entries lacking an "at" time count as 0 and are pruned as expired.
        seen.keys().asSequence().toList().forEach { if (now - (seen.optJSONObject(it)?.optLong("at") ?: 0L) > WEEK) seen.remove(it) }
        if (seen.has(key)) return false
        seen.put(key, JSONObject().put("at", now).put("account", account).put("chat", chat).put("message", message))
        // Evicts the oldest entries by "at" until at most MAX_SEEN remain.
        while (seen.length() > MAX_SEEN) {
            val oldest = seen.keys().asSequence().minByOrNull { seen.optJSONObject(it)?.optLong("at") ?: 0L } ?: break
            seen.remove(oldest)
        }
        // Committed synchronously so the claim is stored before returning.
        prefs.edit().putString("seen", seen.toString()).commit()
        return true
    }

    /** Persists the new read state, then removes exact matching live Android notifications. */
    @Synchronized
    fun markRead(
        context: Context,
        owner: String,
        chat: String,
        through: String?,
        explicitIds: Set<String> = emptySet()
    ) {
        // Returns early when owner is blank, or when chat is blank and no explicit IDs are given.
        if (owner.isBlank() || chat.isBlank() && explicitIds.isEmpty()) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val read = json(prefs.getString("read", null))
        val key = "$owner:$chat"
        var changed = false
        if (chat.isNotBlank() && through != null && objectId.matches(through)) {
            val current = read.optString(key)
            // The watermark only moves forward; an invalid stored value is replaced.
            if (!objectId.matches(current) || through.lowercase() > current.lowercase()) {
                read.put(key, through.lowercase())
                changed = true
            }
        }
        explicitIds.forEach {
            val exact = "$owner:id:$it"
            if (!read.has(exact)) {
                // The value is the time of marking, used below to trim the oldest exact IDs first.
                read.put(exact, System.currentTimeMillis())
                changed = true
            }
        }
        // Exact read identities are bounded independently of the watermark rows.
        val exactKeys = read.keys().asSequence().filter { it.contains(":id:") }.toList()
            .sortedBy { read.optLong(it) }
        // Only the count above MAX_SEEN is removed, e.g. 2003 exact keys drop the three oldest.
        exactKeys.take((exactKeys.size - MAX_SEEN).coerceAtLeast(0)).forEach { read.remove(it); changed = true }
        if (changed) prefs.edit().putString("read", read.toString()).commit()
        // The watermark covers old identities, but live Android notifications need
        // exact IDs. Collect the seen message IDs of this owner/chat covered by the read state.
        val seen = json(prefs.getString("seen", null))
        val ids = explicitIds.toMutableSet()
        seen.keys().forEach { entry ->
            val value = seen.optJSONObject(entry) ?: return@forEach
            // A null through matches every seen message of this owner and chat, when a chat is given.
            if (value.optString("account") == owner && value.optString("chat") == chat &&
                ((if (through == null) chat.isNotBlank() else includes(value.optString("message"), through)) || explicitIds.contains(value.optString("message")))
            ) ids.add(value.optString("message"))
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Matches notifications whose ID is the hash of "message:<id>" with the top four bits
        // cleared, which keeps the ID non-negative.
        val legacyIds = ids.map { ("message:$it").hashCode() and 0x0FFFFFFF }.toSet()
        // The incoming and active call notifications are never cancelled here.
        manager.activeNotifications
            .filter { it.id != INCOMING_CALL_NOTIFICATION_ID && it.id != ACTIVE_CALL_NOTIFICATION_ID }
            .forEach { active ->
                val extras = active.notification.extras ?: return@forEach
                val payload = json(extras.getString("payload"))
                fun field(vararg names: String): String = names.asSequence()
                    .map { payload.optString(it) }
                    .firstOrNull { it.isNotBlank() }.orEmpty()
                // Dedicated extras take precedence; otherwise the fields are read from the JSON
                // payload.
                val notificationChat = extras.getString("taltenix.chatId") ?: field("chatId", "chat_id", "conversationId", "conversation_id")
                val notificationAccount = extras.getString("taltenix.accountId") ?: field("receiverId", "receiver_id", "accountId")
                val notificationMessage = extras.getString("taltenix.messageId") ?: field("messageId", "message_id", "_id")
                val chatMatch = notificationChat == chat &&
                    (notificationAccount.isBlank() || notificationAccount == owner) &&
                    ((if (through == null) chat.isNotBlank() else includes(notificationMessage, through)) || explicitIds.contains(notificationMessage))
                // Matched by notification ID alone, regardless of chat, with the same account
                // rule.
                val reactionMatch = active.id in legacyIds && (notificationAccount.isBlank() || notificationAccount == owner)
                if (chatMatch || reactionMatch) manager.cancel(active.tag, active.id)
            }
    }
}
