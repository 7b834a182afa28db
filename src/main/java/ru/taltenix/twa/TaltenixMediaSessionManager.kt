/*
 * Connects a Flutter method channel to Android media controls. Flutter calls "updateMediaSession";
 * the values are copied into the instance fields, written into a MediaSession's playback state and
 * metadata, and shown in a MediaStyle notification. User input returns by two routes. System and
 * headset controls reach the MediaSession.Callback. Notification buttons send package-scoped
 * broadcasts, which the registered receiver passes through the companion's activeInstance. Both
 * routes end in notifyFlutterAction, which calls "onMediaAction" on the same channel. Construction
 * sets up the channel, notification channel and receiver, and onDestroy undoes them.
 */
package ru.taltenix.twa

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayInputStream

/**
 * TaltenixMediaSessionManager — MediaSession + MediaStyle Notification.
 *
 * Логика:
 *  Flutter → updateMediaSession(params) → MediaSession + уведомление
 *  Кнопки уведомления → BroadcastReceiver → invokeMethod onMediaAction → Flutter
 */
@Suppress("DEPRECATION")
class TaltenixMediaSessionManager(
    private val context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {

    /**
     * The action strings must match in three places: the receiver's IntentFilter, the
     * PendingIntents built in showNotification, and the when branches in handleBroadcastAction.
     */
    companion object {
        private const val CHANNEL_NAME = "taltenix/media_session"
        private const val NOTIFICATION_CHANNEL_ID = "taltenix_media_playback"
        /**
         * The id is fixed, so each notify call replaces the same notification and stopSession
         * cancels it by this id.
         */
        private const val NOTIFICATION_ID = 8888

        const val ACTION_PLAY = "ru.taltenix.twa.ACTION_PLAY"
        const val ACTION_PAUSE = "ru.taltenix.twa.ACTION_PAUSE"
        const val ACTION_PREV = "ru.taltenix.twa.ACTION_PREV"
        const val ACTION_NEXT = "ru.taltenix.twa.ACTION_NEXT"
        const val ACTION_STOP = "ru.taltenix.twa.ACTION_STOP"
        const val ACTION_REWIND = "ru.taltenix.twa.ACTION_REWIND"
        const val ACTION_FAST_FORWARD = "ru.taltenix.twa.ACTION_FAST_FORWARD"

        // Reference to active instance for BroadcastReceiver callback
        private var activeInstance: TaltenixMediaSessionManager? = null

        /**
         * Статический обработчик для BroadcastReceiver —
         * вызывается из receiver.
         */
        fun handleBroadcastAction(action: String?) {
            // If no instance is set, for example after onDestroy, the broadcast is dropped
            // silently. Actions not listed in the when have no effect.
            val instance = activeInstance ?: return
            when (action) {
                ACTION_PLAY -> instance.notifyFlutterAction("play")
                ACTION_PAUSE -> instance.notifyFlutterAction("pause")
                ACTION_PREV -> instance.notifyFlutterAction("prev")
                ACTION_NEXT -> instance.notifyFlutterAction("next")
                ACTION_STOP -> instance.notifyFlutterAction("stop")
                // Rewind and fast forward become one relative seek with a signed delta of -15,000
                // or +15,000 ms. This matches the MediaSession callbacks, so Flutter handles a
                // single "seekRelative" action.
                ACTION_REWIND -> instance.notifyFlutterAction(
                    "seekRelative",
                    mapOf("deltaMs" to -15_000L),
                )
                ACTION_FAST_FORWARD -> instance.notifyFlutterAction(
                    "seekRelative",
                    mapOf("deltaMs" to 15_000L),
                )
            }
        }
    }

    /**
     * The channel carries calls in both directions: incoming calls through the handler set in
     * init, and outgoing onMediaAction calls.
     */
    private val channel = MethodChannel(messenger, CHANNEL_NAME)
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Created lazily by ensureMediaSession and reset to null by stopSession, so the next update
     * builds a fresh session.
     */
    private var mediaSession: MediaSession? = null

    /**
     * These fields hold the values from the latest update for showNotification to read. The
     * defaults apply only until the first update.
     */
    private var currentTitle = "TALTENIX"
    private var currentArtist = ""
    private var currentDurationMs = 0L
    private var currentPositionMs = 0L
    private var isPlaying = false
    /**
     * Kept across updates that carry no artwork bytes, so the previous image stays on screen.
     */
    private var currentArtwork: Bitmap? = null
    private var canPrev = true
    private var canNext = true
    /**
     * Prevents a second registration and ensures onDestroy unregisters at most once.
     */
    private var broadcastReceiverRegistered = false

    /**
     * The same receiver object must be passed to both registerReceiver and unregisterReceiver.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            handleBroadcastAction(intent?.action)
        }
    }

    /**
     * activeInstance is assigned before the receiver is registered, so a broadcast delivered right
     * away already finds this instance.
     */
    init {
        channel.setMethodCallHandler(this)
        activeInstance = this
        createNotificationChannel()
        registerReceiver()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. Low importance with sound and vibration
        // turned off keeps frequent position updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Аудиоплеер",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Управление воспроизведением аудио и музыки"
                setShowBadge(false)
                setSound(null, null)
                enableVibration(false)
            }
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    private fun registerReceiver() {
        if (broadcastReceiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(ACTION_PLAY)
            addAction(ACTION_PAUSE)
            addAction(ACTION_PREV)
            addAction(ACTION_NEXT)
            addAction(ACTION_STOP)
            addAction(ACTION_REWIND)
            addAction(ACTION_FAST_FORWARD)
        }
        // From API 33 the receiver is registered as not exported, so it receives only broadcasts
        // from this app. The PendingIntents target this app by setting its package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                receiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(receiver, filter)
        }
        broadcastReceiverRegistered = true
    }

    @Suppress("DEPRECATION")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any other method name is answered with notImplemented.
        when (call.method) {
            "updateMediaSession" -> {
                // Missing arguments fall back to these defaults: title "Аудио", empty artist, not
                // playing, and both skip directions allowed.
                val title = call.argument<String>("title") ?: "Аудио"
                val artist = call.argument<String>("artist") ?: ""
                // The value is read as Number because the Dart codec may send an Int or a Long.
                // Negative values are clamped, so -500 becomes 0.
                val durationMs = (call.argument<Number>("durationMs")?.toLong() ?: 0L).coerceAtLeast(0)
                val positionMs = (call.argument<Number>("positionMs")?.toLong() ?: 0L).coerceAtLeast(0)
                val playing = call.argument<Boolean>("isPlaying") ?: false
                // A missing rate becomes 1.0 and anything below 0.5 is raised, so 0.25 becomes
                // 0.5. The rate is applied only while playing.
                val rate = (call.argument<Number>("playbackRate")?.toFloat() ?: 1.0f).coerceAtLeast(0.5f)
                val artworkBytes = call.argument<ByteArray>("artworkBytes")
                val canSkipPrev = call.argument<Boolean>("canSkipPrev") ?: true
                val canSkipNext = call.argument<Boolean>("canSkipNext") ?: true

                updateSession(title, artist, durationMs, positionMs, playing, rate, artworkBytes, canSkipPrev, canSkipNext)
                // Success is reported even if showing the notification failed, because
                // showNotification swallows that error.
                result.success(true)
            }
            "stopMediaSession" -> {
                stopSession()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * The callbacks only forward events to Flutter and do not change any state here. The session
     * changes only when Flutter sends the next update.
     */
    private fun ensureMediaSession(): MediaSession {
        if (mediaSession == null) {
            val session = MediaSession(context, "TaltenixMediaSession")
            session.setCallback(object : MediaSession.Callback() {
                override fun onPlay() {
                    notifyFlutterAction("play")
                }
                override fun onPause() {
                    notifyFlutterAction("pause")
                }
                override fun onSkipToPrevious() {
                    notifyFlutterAction("prev")
                }
                override fun onSkipToNext() {
                    notifyFlutterAction("next")
                }
                // pos is an absolute position in milliseconds and is forwarded as positionMs.
                override fun onSeekTo(pos: Long) {
                    notifyFlutterAction("seek", mapOf("positionMs" to pos))
                }
                override fun onRewind() {
                    notifyFlutterAction("seekRelative", mapOf("deltaMs" to -15_000L))
                }
                override fun onFastForward() {
                    notifyFlutterAction("seekRelative", mapOf("deltaMs" to 15_000L))
                }
                override fun onStop() {
                    notifyFlutterAction("stop")
                }
            })
            // The session is marked active so the system routes media buttons to it.
            session.isActive = true
            mediaSession = session
        }
        return mediaSession!!
    }

    private fun updateSession(
        title: String,
        artist: String,
        durationMs: Long,
        positionMs: Long,
        playing: Boolean,
        rate: Float,
        artworkBytes: ByteArray?,
        canSkipPrev: Boolean,
        canSkipNext: Boolean,
    ) {
        // The fields are stored first because showNotification reads them rather than its
        // parameters.
        currentTitle = title
        currentArtist = artist
        currentDurationMs = durationMs
        currentPositionMs = positionMs
        isPlaying = playing
        canPrev = canSkipPrev
        canNext = canSkipNext

        // Decode artwork
        if (artworkBytes != null && artworkBytes.isNotEmpty()) {
            try {
                currentArtwork = BitmapFactory.decodeStream(ByteArrayInputStream(artworkBytes))
            } catch (e: Exception) {
                currentArtwork = null
            }
        }

        val session = ensureMediaSession()
        // Set on every update, not only when the session is created.
        session.isActive = true

        // PlaybackState
        val state = if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
        // The skip actions are included only when allowed. For example, canSkipPrev false
        // contributes 0L, so no previous bit is set. While paused the speed is 0f, so the system
        // does not advance the reported position.
        session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY
                        or PlaybackState.ACTION_PAUSE
                        or PlaybackState.ACTION_PLAY_PAUSE
                        or PlaybackState.ACTION_STOP
                        or PlaybackState.ACTION_SEEK_TO
                        or PlaybackState.ACTION_REWIND
                        or PlaybackState.ACTION_FAST_FORWARD
                        or (if (canPrev) PlaybackState.ACTION_SKIP_TO_PREVIOUS else 0L)
                        or (if (canNext) PlaybackState.ACTION_SKIP_TO_NEXT else 0L),
                )
                .setState(state, positionMs, if (playing) rate else 0f)
                .build(),
        )

        // MediaMetadata
        val metaBuilder = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, if (artist.isBlank()) "TALTENIX" else artist)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, "TALTENIX")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, if (durationMs <= 0) -1L else durationMs)

        // The cached artwork is used, so an update without bytes still shows the last image.
        if (currentArtwork != null) {
            metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, currentArtwork)
            metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, currentArtwork)
        }

        session.setMetadata(metaBuilder.build())

        // Показываем/обновляем уведомление
        showNotification(session)
    }

    @Suppress("DEPRECATION")
    private fun showNotification(session: MediaSession) {
        // launchIntent can be null if the package has no launcher activity, so its flags are set
        // only when it exists.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        launchIntent?.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // The content intent uses request code 0 and the buttons use 1 to 4, so each PendingIntent
        // is distinct. FLAG_UPDATE_CURRENT refreshes an existing one in place.
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Broadcast intents для кнопок
        val prevIntent = PendingIntent.getBroadcast(
            context, 1,
            Intent(ACTION_PREV).setPackage(context.packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // When playing, this button sends ACTION_PAUSE; otherwise it sends ACTION_PLAY. Its icon
        // and label follow the same flag.
        val playPauseIntent = PendingIntent.getBroadcast(
            context, 2,
            Intent(if (isPlaying) ACTION_PAUSE else ACTION_PLAY).setPackage(context.packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val nextIntent = PendingIntent.getBroadcast(
            context, 3,
            Intent(ACTION_NEXT).setPackage(context.packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // This intent is used as the delete intent, so dismissing the notification sends "stop" to
        // Flutter.
        val stopIntent = PendingIntent.getBroadcast(
            context, 4,
            Intent(ACTION_STOP).setPackage(context.packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // This icon is the fallback when the app's applicationInfo.icon is 0.
        val smallIcon = android.R.drawable.ic_media_play
        val playPauseIcon = if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        val playPauseTitle = if (isPlaying) "Пауза" else "Воспроизведение"

        // When canPrev is false the action carries no intent, and the same applies to next with
        // canNext.
        val prevAction = Notification.Action.Builder(
            android.R.drawable.ic_media_previous, "Назад", if (canPrev) prevIntent else null,
        ).build()
        val playPauseAction = Notification.Action.Builder(
            playPauseIcon, playPauseTitle, playPauseIntent,
        ).build()
        val nextAction = Notification.Action.Builder(
            android.R.drawable.ic_media_next, "Вперед", if (canNext) nextIntent else null,
        ).build()

        // Indices 0, 1 and 2 refer to the actions in addAction order (prev, play/pause, next).
        // Reordering addAction changes the compact view.
        val style = Notification.MediaStyle()
            .setMediaSession(session.sessionToken)
            .setShowActionsInCompactView(0, 1, 2)

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
        } else {
            Notification.Builder(context)
        }

        // setOngoing(isPlaying) blocks swiping the notification away while playing. When paused it
        // can be dismissed, which fires the stop delete intent.
        builder
            .setStyle(style)
            .setSmallIcon(if (context.applicationInfo.icon != 0) context.applicationInfo.icon else smallIcon)
            .setContentTitle(currentTitle)
            .setContentText(if (currentArtist.isBlank()) "TALTENIX" else currentArtist)
            .setContentIntent(contentIntent)
            .setDeleteIntent(stopIntent)
            .setOngoing(isPlaying)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(prevAction)
            .addAction(playPauseAction)
            .addAction(nextAction)

        if (currentArtwork != null) {
            builder.setLargeIcon(currentArtwork)
        }

        val notification = builder.build()

        // Errors from notify are swallowed, so the media session stays updated even if no
        // notification appears.
        try {
            notificationManager.notify(NOTIFICATION_ID, notification)
        } catch (_: Exception) {
            // Ошибки показа уведомления тихо игнорируем
        }
    }

    /**
     * Only isPlaying is reset here. Title, artist and artwork stay cached for the next
     * updateSession, which creates a new session. Exceptions during release or cancel are ignored.
     */
    private fun stopSession() {
        isPlaying = false
        try {
            mediaSession?.let {
                it.isActive = false
                it.release()
            }
            mediaSession = null
            notificationManager.cancel(NOTIFICATION_ID)
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * Пересылает действие во Flutter через onMediaAction.
     */
    private fun notifyFlutterAction(action: String, extra: Map<String, Any>? = null) {
        // The action name and any extras go into one map. For example, fast forward sends {action:
        // "seekRelative", deltaMs: 15000}.
        val payload = mutableMapOf<String, Any>("action" to action)
        if (extra != null) {
            payload.putAll(extra)
        }
        // No result callback is passed, so Flutter's reply or any error is not observed here.
        channel.invokeMethod("onMediaAction", payload)
    }

    /**
     * Unregisters the receiver, releases the session and notification, then clears the static
     * instance so later broadcasts are ignored.
     */
    fun onDestroy() {
        if (broadcastReceiverRegistered) {
            try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
            broadcastReceiverRegistered = false
        }
        stopSession()
        activeInstance = null
    }
}
