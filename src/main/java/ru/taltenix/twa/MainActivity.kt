package ru.taltenix.twa

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.WorkManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * The Flutter host: creates the native components on the engine's messenger and answers the
 * calls, downloads, notifications, uploads, video note and battery channels.
 */
class MainActivity : FlutterActivity() {
    private val main = Handler(Looper.getMainLooper())
    private var readerSpeech: ReaderSpeech? = null
    private var notebookBackup: NotebookBackup? = null
    private var winterBackup: WinterBackup? = null
    private var contactsReader: TaltenixContactsReader? = null
    private var voiceTranscription: VoiceTranscription? = null
    private var mediaSession: TaltenixMediaSessionManager? = null
    private var calls: MethodChannel? = null
    private var batteryReceiver: BatteryReceiver? = null
    private var callScreen: View? = null
    private var callPictureInPictureEnabled = false
    private var activeLiveSession: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VaultWarmup.start(this)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun getFlutterShellArgs(): FlutterShellArgs {
        val args = super.getFlutterShellArgs()
        val forceImpeller = intent?.getBooleanExtra("forceGleam", false) == true
        if (RendererCompatibilityPolicy.useSkia(Build.HARDWARE, Build.PRODUCT, Build.MODEL, forceImpeller)) {
            args.add("--enable-impeller=false")
        }
        return args
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        readerSpeech = ReaderSpeech(this, messenger)
        notebookBackup = NotebookBackup(this, messenger)
        winterBackup = WinterBackup(this, messenger)
        contactsReader = TaltenixContactsReader(this, messenger)
        voiceTranscription = VoiceTranscription(this, messenger)
        mediaSession = TaltenixMediaSessionManager(this, messenger)

        EventChannel(messenger, "taltenix/battery").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                unregisterBattery()
                batteryReceiver = BatteryReceiver(events, this@MainActivity)
                    .also { registerReceiver(it, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) }
            }

            override fun onCancel(arguments: Any?) = unregisterBattery()
        })
        calls = MethodChannel(messenger, "taltenix/calls").apply { setMethodCallHandler(::onCallsCall) }
        MethodChannel(messenger, "taltenix/video_note").setMethodCallHandler { call, result ->
            if (call.method != "merge") return@setMethodCallHandler result.notImplemented()
            val paths = call.argument<List<String>>("paths").orEmpty()
            val outputPath = call.argument<String>("outputPath").orEmpty()
            // Remuxing reads and writes whole files, so it runs off the main thread; the
            // transformer wants a looper, so the normalizing route goes back to the main one.
            thread(name = "taltenix-video-note") {
                try {
                    if (VideoSegmentMuxer.canRemux(paths)) {
                        val merged = VideoSegmentMuxer.merge(paths, outputPath)
                        main.post { result.success(merged) }
                    } else main.post {
                        VideoSegmentMuxer.normalizeAndMerge(this, paths, outputPath, { result.success(it) }, MergeFailedFunction(result))
                    }
                } catch (error: Throwable) {
                    main.post { mergeFailed(result, error) }
                }
            }
        }
        MethodChannel(messenger, "taltenix/downloads").setMethodCallHandler { call, result ->
            runCatching {
                when (call.method) {
                    "enqueue" -> result.success(
                        UserDownloadWorker.enqueue(this, call.argument<String>("url").orEmpty(), call.argument<String>("fileName").orEmpty()).toString()
                    )
                    "status" -> {
                        val id = UUID.fromString(call.argument<String>("id"))
                        val liveData = WorkManager.getInstance(this).getWorkInfoByIdLiveData(id)
                        liveData.observeForever(UserDownloadStatusObserver(liveData, result))
                    }
                    else -> result.notImplemented()
                }
            }.onFailure { result.error("DOWNLOAD_FAILED", it.message, null) }
        }
        MethodChannel(messenger, "taltenix/notifications").setMethodCallHandler { call, result ->
            if (call.method != "markChatRead") return@setMethodCallHandler result.notImplemented()
            markNativeChatNotificationsRead(this, call.argument<Map<String, String>>("data").orEmpty())
            result.success(null)
        }
        MethodChannel(messenger, "taltenix/uploads").setMethodCallHandler { call, result ->
            val service = Intent(this, UploadForegroundService::class.java)
            when (call.method) {
                "start" -> { ContextCompat.startForegroundService(this, service); result.success(null) }
                "stop" -> { stopService(service); result.success(null) }
                else -> result.notImplemented()
            }
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        readerSpeech?.close()
        notebookBackup?.close()
        winterBackup?.close()
        contactsReader?.close()
        voiceTranscription?.close()
        mediaSession?.onDestroy()
        unregisterBattery()
        super.cleanUpFlutterEngine(flutterEngine)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == NotebookBackup.REQUEST) notebookBackup?.folderResult(resultCode, data)
        else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (callPictureInPictureEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching { enterPictureInPictureMode(PictureInPictureParams.Builder().build()) }
        }
    }

    fun setCallPictureInPictureEnabled(enabled: Boolean) {
        callPictureInPictureEnabled = enabled
    }

    fun batteryInfo(intent: Intent): Map<String, Any> {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        return mapOf(
            "level" to if (level >= 0 && scale > 0) level * 100 / scale else -1,
            "charging" to (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL),
        )
    }

    fun clearActiveLiveSession(sessionId: String) {
        if (activeLiveSession == sessionId) activeLiveSession = null
    }

    private fun unregisterBattery() {
        batteryReceiver?.let { unregisterReceiver(it) }
        batteryReceiver = null
    }

    private fun onCallsCall(call: MethodCall, result: MethodChannel.Result) {
        val sessionId = call.argument<String>("sessionId").orEmpty()
        val service = Intent(this, ActiveCallForegroundService::class.java)
        when (call.method) {
            "startCall" -> {
                val isVideo = call.argument<Boolean>("isVideo") == true
                val isScreen = call.argument<Boolean>("isScreen") == true
                val completed = Ref.BooleanRef()
                val ready = CallReadyReceiver(main, completed, "CALL_SERVICE_FAILED", this, isVideo, isScreen, sessionId, result)
                try {
                    ContextCompat.startForegroundService(this, service
                        .putExtra(ActiveCallForegroundService.EXTRA_TITLE, call.argument<String>("title"))
                        .putExtra(ActiveCallForegroundService.EXTRA_IS_VIDEO, isVideo)
                        .putExtra(ActiveCallForegroundService.EXTRA_IS_SCREEN, isScreen)
                        .putExtra(ActiveCallForegroundService.EXTRA_READY_RECEIVER, ready))
                } catch (error: Exception) {
                    fail(completed, this, result, "CALL_SERVICE_FAILED", error.message ?: "Foreground service failed")
                }
            }
            "stopCall" -> {
                stopService(service)
                volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
                setCallPictureInPictureEnabled(false)
                IncomingCallPresentation.setActive(this, false, sessionId)
                result.success(null)
            }
            "startLiveSession" -> {
                activeLiveSession = sessionId
                val ready = LiveSessionReadyReceiver(main, Ref.BooleanRef(), result, this, sessionId)
                try {
                    ContextCompat.startForegroundService(this, service
                        .putExtra(ActiveCallForegroundService.EXTRA_TITLE, call.argument<String>("title"))
                        .putExtra(ActiveCallForegroundService.EXTRA_READY_RECEIVER, ready))
                } catch (error: Exception) {
                    ready.send(ActiveCallForegroundService.RESULT_FAILED, Bundle().apply { putString("error", error.message) })
                }
            }
            "stopLiveSession" -> {
                clearActiveLiveSession(sessionId)
                stopService(service)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        intent.getStringExtra("payload")?.takeIf { it.isNotBlank() }?.let {
            getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE).edit()
                .putString("flutter.taltenix_fallback_pending_notification_payload", it).apply()
        }
        val notificationId = intent.getIntExtra("notificationId", -1)
        if (notificationId >= 0) NotificationManagerCompat.from(this).cancel(notificationId)
        if (intent.action == IncomingCallPresentation.ACTION_INCOMING_CALL) {
            intent.getStringExtra(IncomingCallPresentation.EXTRA_CALL_PAYLOAD)?.let(::showCallScreen)
        }
    }

    private fun showCallScreen(payload: String) {
        val call = runCatching { JSONObject(payload) }.getOrNull() ?: return
        removeCallScreen()
        val screen = NativeCallScreen.create(
            this,
            call,
            "incoming",
            { declineCall(payload) },
            {
                calls?.invokeMethod("answer", payload)
                NotificationManagerCompat.from(this).cancel(IncomingCallPresentation.NOTIFICATION_ID)
                removeCallScreen()
            },
            { text -> replyToCall(call.optString("chatId"), text) { declineCall(payload) } },
        )
        findViewById<ViewGroup>(android.R.id.content)
            .addView(screen, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        callScreen = screen
    }

    private fun declineCall(payload: String) {
        calls?.invokeMethod("decline", payload)
        if (IncomingCallPresentation.cancel(this, payload)) NotificationManagerCompat.from(this).cancel(IncomingCallPresentation.NOTIFICATION_ID)
        removeCallScreen()
    }

    private fun replyToCall(chatId: String, text: String, then: () -> Unit) {
        val url = NativeAuthTokenStore.apiOrigin(this).trimEnd('/') + "/api/messages"
        thread(name = "taltenix-call-reply") {
            NativeAuthTokenStore.read(this)?.let { token ->
                runCatching {
                    TaltenixNativePush.postJson(url, token, JSONObject().put("chatId", chatId).put("content", text).put("type", "text"))
                }
            }
            main.post(then)
        }
    }

    private fun removeCallScreen() {
        callScreen?.let { (it.parent as? ViewGroup)?.removeView(it) }
        callScreen = null
    }
}

/** Answers a call start with an error once, and stops the call service it may have started. */
fun fail(completed: Ref.BooleanRef, activity: MainActivity, result: MethodChannel.Result, code: String, message: String) {
    if (completed.element) return
    completed.element = true
    activity.stopService(Intent(activity, ActiveCallForegroundService::class.java))
    result.error(code, message, null)
}

/** Reports a failed video note merge to the Dart call that asked for it. */
fun mergeFailed(result: MethodChannel.Result, throwable: Throwable) {
    result.error("VIDEO_MERGE_FAILED", throwable.message, null)
}
