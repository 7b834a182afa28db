package ru.taltenix.twa

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

/**
 * The ringing notification of an incoming call, and which call is ringing or active. Both ids
 * live in this process only, shared by the push service and MainActivity.
 */
object IncomingCallPresentation {
    const val ACTION_INCOMING_CALL = "ru.taltenix.twa.INCOMING_CALL"
    const val EXTRA_CALL_PAYLOAD = "callPayload"
    private const val CHANNEL = "taltenix_calls_v4"
    const val NOTIFICATION_ID = INCOMING_CALL_NOTIFICATION_ID

    val quickReplies: List<String> = listOf("Не могу говорить", "Перезвоню позже", "Напишите мне")

    private var presented: String? = null
    private var active: String? = null

    fun show(context: Context, payload: String, name: String) {
        val call = parse(payload)
        synchronized(this) { presented = callId(call).ifBlank { null } }
        TaltenixNativePush.ensureCallChannel(context)
        val video = call.optBoolean("isVideo") || call.optString("callType").equals("video", ignoreCase = true)
        val intent = Intent(context, MainActivity::class.java)
            .setAction(ACTION_INCOMING_CALL)
            .putExtra(EXTRA_CALL_PAYLOAD, payload)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pending = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_taltenix)
            .setContentTitle(name)
            .setContentText(if (video) "Входящий видеозвонок" else "Входящий звонок")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setContentIntent(pending)
            .setFullScreenIntent(pending, true)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    /**
     * True when the ended call is the ringing or active one, or when no call is known; that call
     * is then forgotten. False when it names another call, which keeps the current one.
     */
    @Synchronized
    fun cancel(context: Context, payload: String): Boolean {
        if (presented == null && active == null) return true
        val id = callId(parse(payload))
        if (id.isNotEmpty() && id != presented && id != active) return false
        // A payload without an id names no other call, so it ends whatever is known.
        if (id.isEmpty() || id == presented) presented = null
        if (id.isEmpty() || id == active) active = null
        return true
    }

    fun setActive(activity: Activity, active: Boolean, sessionId: String) {
        synchronized(this) {
            if (active) this.active = sessionId.ifBlank { null } else if (this.active == sessionId) this.active = null
        }
        if (active) NotificationManagerCompat.from(activity).cancel(NOTIFICATION_ID)
    }

    private fun parse(payload: String): JSONObject = runCatching { JSONObject(payload) }.getOrDefault(JSONObject())

    private fun callId(call: JSONObject): String =
        call.optString("callSessionId").trim().ifEmpty { call.optString("callId").trim() }
}
