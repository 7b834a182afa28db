/*
 * Shows a small chat window for one conversation and lets the user send plain text into it. The
 * window shows recent server history merged with locally stored lines. onCreate builds the views,
 * reads the account and chat from the intent, and subscribes to preference changes. A change to
 * the open chat's "account/chatId" key then redraws the list. onResume closes the window and
 * clears stored bubbles when HomeSurfaces reports a guard or another account. load draws local
 * lines at once, then fetches server history on a background thread, while send posts on its own
 * thread and reloads after success.
 */
package ru.taltenix.twa

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class BubbleActivity : Activity() {
    /**
     * Intent extra keys read by open.
     */
    companion object {
        const val EXTRA_ACCOUNT = "account"
        const val EXTRA_CHAT = "chatId"
        const val EXTRA_TITLE = "title"
    }

    /**
     * Getters read the configuration on every access, so each color reflects night mode at the
     * moment a view is built or redrawn.
     */
    private val dark get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    private val back get() = if (dark) 0xFF232425.toInt() else 0xFFF6F7F8.toInt()
    private val ink get() = if (dark) 0xFFEDF0F2.toInt() else 0xFF272D32.toInt()
    private val soft get() = if (dark) 0xFFB7BEC4.toInt() else 0xFF5D6770.toInt()
    private val accent get() = if (dark) 0xFFA6C3D9.toInt() else 0xFF486986.toInt()
    /**
     * Truncates toward zero, e.g. density 2.625 gives dp(14) = 36.75, which becomes 36 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun rounded(color: Int, radius: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat() }

    private lateinit var list: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var input: EditText
    private lateinit var note: TextView
    /**
     * Lines for a chat live under the key "account/chatId", which is the key the change listener
     * matches.
     */
    private val store by lazy { getSharedPreferences("taltenix_bubbles", Context.MODE_PRIVATE) }
    private var account = ""
    private var chatId = ""
    /**
     * Set and cleared only on the UI thread; blocks a second send while one request is in flight.
     */
    private var sending = false
    /**
     * Last server list for the current chat; open empties it when the chat id changes.
     */
    private var history: List<ConversationBubbles.Line> = emptyList()
    /**
     * Matches the key built from the current account and chatId, so changes to other chats are
     * ignored. The isFinishing check skips redrawing a closing window.
     */
    private val changed = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key == "$account/$chatId") runOnUiThread { if (!isFinishing) load() } }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Resizing on keyboard show keeps the input row above the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        build()
        open(intent)
        // Registered after open so account and chatId are already set; onDestroy unregisters it.
        store.registerOnSharedPreferenceChangeListener(changed)
    }

    /**
     * A new intent can switch this window to another chat in place.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); open(intent) }
    override fun onResume() {
        super.onResume()
        // A guarded state, a missing account, or an account that is no longer current all wipe
        // every stored bubble and close the window.
        if (HomeSurfaces.guarded(this) || account.isBlank() || account != HomeSurfaces.account(this)) {
            ConversationBubbles.forgetAll(this)
            finish()
            return
        }
        load()
    }
    override fun onDestroy() { store.unregisterOnSharedPreferenceChangeListener(changed); super.onDestroy() }

    private fun open(source: Intent) {
        val previous = chatId
        account = source.getStringExtra(EXTRA_ACCOUNT).orEmpty()
        chatId = source.getStringExtra(EXTRA_CHAT).orEmpty().takeIf { it.matches(Regex("[a-fA-F0-9]{24}")) }.orEmpty()
        // Another chat's server history must not be merged into this one.
        if (chatId != previous) history = emptyList()
        val title = source.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: "Знакора"
        // These views are found by the framework ids assigned in build, so build must run before
        // open.
        findViewById<TextView>(android.R.id.title).text = title
        findViewById<ImageView>(android.R.id.icon).setImageBitmap(HomeSurfaces.avatar(title, 96))
        if (chatId.isBlank()) finish()
    }

    /**
     * Stacks a header (avatar, title, open button), the message list, a hidden status note, and
     * the input row.
     */
    private fun build() {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(back); fitsSystemWindows = true }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(14), dp(10), dp(10), dp(10))
            addView(ImageView(this@BubbleActivity).apply { id = android.R.id.icon }, LinearLayout.LayoutParams(dp(36), dp(36)))
            addView(TextView(this@BubbleActivity).apply { id = android.R.id.title; textSize = 17f; setTextColor(ink); setTypeface(typeface, Typeface.BOLD); maxLines = 1; setPadding(dp(12), 0, dp(8), 0) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(this@BubbleActivity).apply {
                text = "Открыть"; textSize = 15f; setTextColor(accent); setPadding(dp(12), dp(10), dp(12), dp(10))
                // Hands the chat to MainActivity by link, with flags that reuse an existing
                // instance at the top of its task.
                setOnClickListener { startActivity(Intent(this@BubbleActivity, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(HomeSurfaces.chatLink(chatId)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)) }
            })
        })
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(4), dp(12), dp(8)) }
        scroll = ScrollView(this).apply { addView(list); isFillViewport = true }
        // A height of 0 with weight 1 makes the list take all space left between header and input.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        note = TextView(this).apply { textSize = 13f; setTextColor(soft); setPadding(dp(16), dp(4), dp(16), dp(4)); visibility = View.GONE }
        root.addView(note)
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM; setPadding(dp(10), dp(6), dp(10), dp(10))
            input = EditText(this@BubbleActivity).apply {
                hint = "Сообщение"; textSize = 16f; setTextColor(ink); setHintTextColor(soft); maxLines = 4; filters = arrayOf(InputFilter.LengthFilter(2000)); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                background = rounded(if (dark) 0xFF32363A.toInt() else 0xFFFFFFFF.toInt(), 22); setPadding(dp(16), dp(11), dp(16), dp(11))
            }
            addView(input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(this@BubbleActivity).apply {
                text = "➤"; contentDescription = "Отправить"; textSize = 20f; gravity = Gravity.CENTER; setTextColor(if (dark) 0xFF1C2A35.toInt() else 0xFFFFFFFF.toInt()); background = rounded(accent, 23); setOnClickListener { send() }
            }, LinearLayout.LayoutParams(dp(46), dp(46)).apply { marginStart = dp(8) })
        })
        setContentView(root)
    }

    /**
     * Rebuilds every bubble on each call. Own lines align to the end, others to the start. Width
     * is capped at 74% of the screen, e.g. 1080 px gives 799 px.
     */
    private fun draw(lines: List<ConversationBubbles.Line>) {
        list.removeAllViews()
        for (line in lines) list.addView(TextView(this).apply {
            text = line.text; textSize = 16f; setTextColor(ink); setTextIsSelectable(true); maxWidth = (resources.displayMetrics.widthPixels * 0.74f).toInt()
            background = rounded(if (line.mine) if (dark) 0xFF34414B.toInt() else 0xFFE3ECF4.toInt() else if (dark) 0xFF2D3134.toInt() else 0xFFEDF0F2.toInt(), 16)
            setPadding(dp(13), dp(8), dp(13), dp(8))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { gravity = if (line.mine) Gravity.END else Gravity.START; topMargin = dp(5) })
        // Posted so the scroll runs after layout has measured the new children.
        scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    private fun load() {
        val local = ConversationBubbles.lines(this, account, chatId)
        draw(merge(history, local))
        // Captured so a reply that arrives after a chat switch is dropped in the UI callback.
        val opened = chatId
        thread(name = "taltenix-bubble-history") {
            // On a failed fetch the local-only drawing stays on screen.
            val server = fetch(opened) ?: return@thread
            runOnUiThread {
                if (isFinishing || opened != chatId) return@runOnUiThread
                history = server
                draw(merge(history, ConversationBubbles.lines(this, account, chatId)))
            }
        }
    }

    // Server history plus local lines with an id that the server does not have yet and that are newer than its latest line.
    private fun merge(server: List<ConversationBubbles.Line>, local: List<ConversationBubbles.Line>): List<ConversationBubbles.Line> {
        // Example: server ids {a, b} with latest time 1000, and local lines (a,900), (y,950),
        // (x,1200), ("",1300). Only x survives, and the result is sorted by time.
        if (server.isEmpty()) return local
        val known = server.map { it.id }.toSet()
        val latest = server.maxOf { it.at }
        return (server + local.filter { it.id.isNotBlank() && it.id !in known && it.at > latest }).sortedBy { it.at }
    }

    /**
     * Returns the response body, truncated to 2,000,000 chars. It returns null when there is no
     * token, on a non-2xx status, or on any exception.
     */
    private fun request(method: String, path: String, body: JSONObject? = null): String? {
        val token = NativeAuthTokenStore.read(this) ?: return null
        val connection = URL(NativeAuthTokenStore.apiOrigin(this).trimEnd('/') + path).openConnection() as HttpURLConnection
        // Redirects are not followed, so a 3xx status counts as a failure.
        connection.requestMethod = method; connection.connectTimeout = 10_000; connection.readTimeout = 15_000; connection.instanceFollowRedirects = false
        connection.setRequestProperty("Authorization", "Bearer $token"); connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-Client", "taltenix_mobile_bubble/1.0"); connection.setRequestProperty("User-Agent", "TALTENIX MOBILE")
        return try {
            if (body != null) { connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json"); connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) } }
            // Reading responseCode sends the request and waits for the reply.
            if (connection.responseCode !in 200..299) null
            else connection.inputStream.bufferedReader().use { it.readText() }.take(2_000_000)
        } catch (e: Exception) {
            null
        } finally { connection.disconnect() }
    }

    private fun fetch(chat: String): List<ConversationBubbles.Line>? = try {
        val text = request("GET", "/api/chats/$chat/messages?limit=20")?.trim() ?: return null
        // Accepts either a bare JSON array or an object holding a "messages" array.
        val rows = if (text.startsWith("[")) JSONArray(text) else JSONObject(text).optJSONArray("messages") ?: return null
        buildList {
            for (index in 0 until rows.length()) {
                val item = rows.optJSONObject(index) ?: continue
                // Deleted, destroyed, system and call log messages are not shown.
                if (item.optBoolean("deletedForEveryone") || item.optBoolean("destroyed") || item.optString("type") in setOf("system", "call_log")) continue
                val sender = item.opt("sender")
                // The sender may be a nested object with "_id" or a plain id value.
                val senderId = if (sender is JSONObject) sender.optString("_id") else sender?.toString().orEmpty()
                // Content is used only for text messages. Other types get a fixed label, and
                // unknown types show their file name or a generic file label.
                val content = item.optString("content").takeIf { it.isNotBlank() && it != "null" && item.optString("type", "text") == "text" }
                    ?: when (item.optString("type")) {
                        "image" -> "📷 Фото"
                        "video" -> "🎬 Видео"
                        "audio", "voice", "p2p_audio" -> "🎤 Голосовое сообщение"
                        "video_note", "p2p_video" -> "⭕ Видеокружок"
                        "sticker" -> "Стикер"
                        "poll" -> "Опрос"
                        "checklist" -> "Список"
                        "location" -> "Геолокация"
                        else -> "📎 ${item.optString("fileName").ifBlank { "Файл" }}"
                    }
                // A line counts as own when its sender id equals the current account.
                add(ConversationBubbles.Line(item.optString("_id"), (sender as? JSONObject)?.optString("username").orEmpty(), mask(content), time(item.optString("createdAt")), senderId == account))
            }
        }.sortedBy { it.at }.takeLast(20)
    } catch (e: Exception) {
        null
    }

    // Hides ||spoiler|| text behind shade blocks.
    private fun mask(text: String) = Regex("""\|\|(?=[^|])(.+?)\|\|""", RegexOption.DOT_MATCHES_ALL).replace(text) { "▒".repeat(it.groupValues[1].trim().length.coerceIn(3, 12)) }
    /**
     * Unparsable timestamps become 0, so those lines sort first.
     */
    private fun time(value: String) = try { Instant.parse(value).toEpochMilli() } catch (e: Exception) { 0L }

    private fun send() {
        val text = input.text.toString().trim()
        if (text.isEmpty() || sending) return
        // Repeats the account and guard check from onResume in case state changed while the window
        // stayed open.
        if (account != HomeSurfaces.account(this) || HomeSurfaces.guarded(this)) { finish(); return }
        sending = true; note.visibility = View.GONE
        // Chat and account are captured at tap time; the random client id is new for every send.
        val target = chatId; val owner = account; val clientId = "bubble-${UUID.randomUUID()}"
        thread(name = "taltenix-bubble-send") {
            val response = request("POST", "/api/messages", JSONObject().put("chatId", target).put("content", text).put("type", "text").put("clientMessageId", clientId))
            // Empty when the reply is not JSON or lacks "_id". Once server history exists, merge
            // drops such a blank-id line.
            val id = try { JSONObject(response ?: "{}").optString("_id") } catch (e: Exception) { "" }
            // The sent line is stored only after a successful response, which also fires the
            // change listener for this chat.
            if (response != null) ConversationBubbles.add(this, owner, target, ConversationBubbles.Line(id, "", text, System.currentTimeMillis(), true))
            runOnUiThread {
                sending = false; if (isFinishing) return@runOnUiThread
                if (response == null) { note.text = "Не отправлено. Проверьте сеть или откройте Знакору"; note.visibility = View.VISIBLE; return@runOnUiThread }
                // The field is cleared only if it still holds the sent text, so anything typed
                // during sending is kept.
                if (input.text.toString().trim() == text) input.setText(""); load()
            }
        }
    }
}
