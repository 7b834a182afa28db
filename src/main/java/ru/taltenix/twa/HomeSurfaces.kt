package ru.taltenix.twa

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import org.json.JSONArray
import org.json.JSONObject

/** What the app shows outside itself: chat links, avatars and the home-screen widget. */
object HomeSurfaces {
    private data class Chat(val chatId: String, val title: String, val text: String, val at: Long, val count: Int)

    private const val PREFS = "FlutterSharedPreferences"
    private const val STORE = "taltenix_home_widget"
    private const val KEY_CHATS = "chats"
    private const val KEEP = 5
    private val colors = intArrayOf(0xFF486986.toInt(), 0xFF3E7D5A.toInt(), 0xFF8A5A2B.toInt(), 0xFF7A4A8C.toInt(), 0xFFA8434B.toInt(), 0xFF2F7782.toInt())
    private val rows get() = intArrayOf(R.id.widget_row_1, R.id.widget_row_2, R.id.widget_row_3, R.id.widget_row_4, R.id.widget_row_5)
    private val icons get() = intArrayOf(R.id.widget_icon_1, R.id.widget_icon_2, R.id.widget_icon_3, R.id.widget_icon_4, R.id.widget_icon_5)
    private val titles get() = intArrayOf(R.id.widget_title_1, R.id.widget_title_2, R.id.widget_title_3, R.id.widget_title_4, R.id.widget_title_5)
    private val texts get() = intArrayOf(R.id.widget_text_1, R.id.widget_text_2, R.id.widget_text_3, R.id.widget_text_4, R.id.widget_text_5)
    private val badges get() = intArrayOf(R.id.widget_badge_1, R.id.widget_badge_2, R.id.widget_badge_3, R.id.widget_badge_4, R.id.widget_badge_5)

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun store(context: Context): SharedPreferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    /** taltenix://chat/<chatId>, the same form as the notifications' deep link. */
    fun chatLink(chatId: String): Uri {
        val builder = Uri.Builder().scheme("taltenix").authority("chat")
        if (chatId.isNotBlank()) builder.appendPath(chatId)
        return builder.build()
    }

    fun account(context: Context): String = prefs(context).getString("flutter.taltenix_notifications_active_account_id", "").orEmpty().trim()

    /** The app lock is on. */
    fun guarded(context: Context): Boolean = prefs(context).getBoolean("flutter.taltenix_app_lock_enabled", false)

    fun bubblesWanted(context: Context): Boolean = prefs(context).getBoolean("flutter.chat_options_v1__notificationBubbles", true)

    /** A circle in a colour chosen from the name, with the name's first letter in white. */
    fun avatar(name: String, size: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val half = size / 2f
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colors[Math.floorMod(name.trim().hashCode(), colors.size)] }
        canvas.drawCircle(half, half, half, fill)
        val letter = name.trim().firstOrNull()?.uppercase() ?: "T"
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = size * 0.45f; textAlign = Paint.Align.CENTER; isFakeBoldText = true }
        canvas.drawText(letter, half, half - (ink.descent() + ink.ascent()) / 2f, ink)
        return bitmap
    }

    /**
     * Keeps the newest line of the chat, moves the chat to the top and counts its lines; only the
     * KEEP (5) newest chats stay. Every placed widget is then redrawn.
     */
    fun onMessage(context: Context, chatId: String, title: String, text: String) {
        if (chatId.isBlank()) return
        synchronized(this) {
            val chats = chats(context)
            val count = (chats.firstOrNull { it.chatId == chatId }?.count ?: 0) + 1
            val kept = (listOf(Chat(chatId, title, text, System.currentTimeMillis(), count)) + chats.filter { it.chatId != chatId }).take(KEEP)
            val array = JSONArray()
            kept.forEach { array.put(JSONObject().put("chatId", it.chatId).put("title", it.title).put("text", it.text).put("at", it.at).put("count", it.count)) }
            store(context).edit().putString(KEY_CHATS, array.toString()).apply()
        }
        val manager = AppWidgetManager.getInstance(context) ?: return
        draw(context, manager, manager.getAppWidgetIds(ComponentName(context, HomeWidgetProvider::class.java)))
    }

    private fun chats(context: Context): List<Chat> {
        return try {
            val array = JSONArray(store(context).getString(KEY_CHATS, "[]"))
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    add(Chat(item.optString("chatId"), item.optString("title"), item.optString("text"), item.optLong("at"), item.optInt("count")))
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    internal fun draw(context: Context, manager: AppWidgetManager, ids: IntArray) {
        if (ids.isEmpty()) return
        val chats = chats(context)
        val views = RemoteViews(context.packageName, R.layout.taltenix_widget)
        val open = Intent(context, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        views.setOnClickPendingIntent(R.id.widget_header, PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        views.setTextViewText(R.id.widget_count, chats.size.toString())
        views.setViewVisibility(R.id.widget_empty, if (chats.isEmpty()) View.VISIBLE else View.GONE)
        for (row in 0 until KEEP) {
            val chat = chats.getOrNull(row)
            views.setViewVisibility(rows[row], if (chat == null) View.GONE else View.VISIBLE)
            if (chat == null) continue
            views.setImageViewBitmap(icons[row], avatar(chat.title, 96))
            views.setTextViewText(titles[row], chat.title)
            views.setTextViewText(texts[row], chat.text)
            views.setTextViewText(badges[row], chat.count.toString())
            // The request code is the row; the chat link in the data keeps the intents apart.
            val intent = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(chatLink(chat.chatId))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            views.setOnClickPendingIntent(rows[row], PendingIntent.getActivity(context, row + 1, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
        manager.updateAppWidget(ids, views)
    }
}

/** The home-screen widget: the latest chats from HomeSurfaces' store. */
class HomeWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        HomeSurfaces.draw(context, appWidgetManager, appWidgetIds)
    }
}
