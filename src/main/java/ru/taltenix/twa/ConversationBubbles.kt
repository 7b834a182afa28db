/*
 * Keeps a short per-chat history of incoming messages in private shared preferences and turns a
 * chat notification into an Android conversation bubble. decorate records the message through add,
 * publishes a long-lived dynamic shortcut for the chat, rebuilds a MessagingStyle from the stored
 * lines, and attaches bubble metadata whose PendingIntent opens BubbleActivity as built by intent.
 * History is keyed by account and chat, trimmed to the newest twelve entries on write and filtered
 * to the last day on read. forgetAll wipes all history and the chat shortcuts together.
 */
package ru.taltenix.twa

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ConversationBubbles {
    data class Line(val id: String, val name: String, val text: String, val at: Long, val mine: Boolean)
    private const val STORE = "taltenix_bubbles"
    /**
     * History lifetime in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, one day.
     */
    private const val LIFETIME = 24L * 60L * 60L * 1000L
    private const val KEEP = 12

    fun supported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    fun allowed(context: Context): Boolean {
        if (!supported()) return false
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        // From API 31 the bubble preference is checked, and any value other than NONE counts as
        // allowed; on API 30 the older areBubblesAllowed is used.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.bubblePreference != NotificationManager.BUBBLE_PREFERENCE_NONE else manager.areBubblesAllowed()
    }

    private fun store(context: Context): SharedPreferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
    /**
     * Pairing the account with the chat keeps the same chatId under two accounts in separate
     * histories.
     */
    private fun key(account: String, chatId: String): String = "$account/$chatId"
    private fun shortcutId(chatId: String): String = "chat_$chatId"

    fun lines(context: Context, account: String, chatId: String): List<Line> {
        return try {
            // A missing key reads as "[]", giving an empty list, and any parse error is caught
            // below and also yields an empty list.
            val array = JSONArray(store(context).getString(key(account, chatId), "[]"))
            // Lines whose time is at or before this cutoff are dropped from the result but stay
            // stored until the next add rewrites the entry.
            val cutoff = System.currentTimeMillis() - LIFETIME
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    add(Line(item.optString("id"), item.optString("name"), item.optString("text"), item.optLong("at"), item.optBoolean("mine")))
                }
            }.filter { it.at > cutoff }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Makes the read, merge and write in add a single step for callers in this process, so two
     * concurrent adds cannot drop each other's line.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun add(context: Context, account: String, chatId: String, line: Line) {
        // An older line with the same non-blank id is replaced by the new one, while blank ids are
        // never merged. With 12 stored lines plus 1 new one, takeLast drops the oldest. Expired
        // lines were already filtered by lines, so they are purged here.
        val merged = (lines(context, account, chatId).filter { it.id.isBlank() || it.id != line.id } + line).takeLast(KEEP)
        val array = JSONArray()
        merged.forEach { item -> array.put(JSONObject().put("id", item.id).put("name", item.name).put("text", item.text).put("at", item.at).put("mine", item.mine)) }
        store(context).edit().putString(key(account, chatId), array.toString()).apply()
    }

    fun forget(context: Context, account: String, chatId: String) = store(context).edit().remove(key(account, chatId)).apply()

    fun forgetAll(context: Context) {
        store(context).edit().clear().apply()
        try {
            // Only shortcuts with the same "chat_" prefix that shortcutId produces are removed,
            // and any failure is ignored after the preferences are cleared.
            val ids = ShortcutManagerCompat.getDynamicShortcuts(context).map { it.id }.filter { it.startsWith("chat_") }
            if (ids.isNotEmpty()) {
                ShortcutManagerCompat.removeLongLivedShortcuts(context, ids)
                ShortcutManagerCompat.removeDynamicShortcuts(context, ids)
            }
        } catch (_: Exception) {}
    }

    fun intent(context: Context, account: String, chatId: String, title: String): Intent {
        return Intent(context, BubbleActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(HomeSurfaces.chatLink(chatId))
            .putExtra(BubbleActivity.EXTRA_ACCOUNT, account)
            .putExtra(BubbleActivity.EXTRA_CHAT, chatId)
            .putExtra(BubbleActivity.EXTRA_TITLE, title)
    }

    fun decorate(context: Context, builder: NotificationCompat.Builder, account: String, chatId: String, chatType: String, messageId: String, title: String, senderName: String, body: String, notificationId: Int) {
        // For channels, blank ids, a user opt-out or a guarded state, the builder is left
        // untouched.
        if (!supported() || account.isBlank() || chatId.isBlank() || chatType == "channel" || !HomeSurfaces.bubblesWanted(context) || HomeSurfaces.guarded(context)) return
        try {
            val group = chatType == "group"
            val name = senderName.ifBlank { title }
            val person = Person.Builder().setName(name).setKey("$chatId$senderName").setIcon(IconCompat.createWithBitmap(HomeSurfaces.avatar(name, 128))).build()
            val prefix = "${senderName.trim()}: "
            // In a group, a body of "Anna: hi" from sender "Anna" becomes "hi", because the sender
            // is already shown through the Person.
            val text = if (group && senderName.isNotBlank() && body.startsWith(prefix)) body.removePrefix(prefix) else body
            // The new message is stored before the style is rebuilt, so it appears as the last
            // line.
            add(context, account, chatId, Line(messageId, name, text, System.currentTimeMillis(), false))

            val icon = IconCompat.createWithBitmap(HomeSurfaces.avatar(title, 128))
            val shortcut = ShortcutInfoCompat.Builder(context, shortcutId(chatId))
                .setShortLabel(title.take(40)).setLongLived(true).setIcon(icon).setPerson(person).setIntent(Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(HomeSurfaces.chatLink(chatId)))
                .build()
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)

            val me = Person.Builder().setName("Вы").build()
            val style = NotificationCompat.MessagingStyle(me).setGroupConversation(group)
            if (group) style.setConversationTitle(title)
            // Lines marked mine pass a null person, which MessagingStyle shows as the "me" user
            // above.
            lines(context, account, chatId).forEach { line ->
                style.addMessage(line.text, line.at, if (line.mine) null else Person.Builder().setName(line.name).setKey("$chatId${line.name}").setIcon(IconCompat.createWithBitmap(HomeSurfaces.avatar(line.name, 128))).build())
            }
            val pending = PendingIntent.getActivity(context, notificationId + 200000, intent(context, account, chatId, title), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            builder.setStyle(style).setShortcutId(shortcutId(chatId)).setBubbleMetadata(NotificationCompat.BubbleMetadata.Builder(pending, icon).setDesiredHeight(520).build())
        } catch (error: Exception) {
            // Only the exception class is logged, and the notification then goes out without
            // bubble styling.
            Log.w("TaltenixBubbles", "bubble unavailable: ${error.javaClass.simpleName}")
        }
    }
}
