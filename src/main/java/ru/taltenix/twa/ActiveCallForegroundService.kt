/*
 * Keeps an ongoing call alive as a foreground service. Each start command reads a title and video
 * and screen flags from the intent extras. It then promotes the service to the foreground with a
 * silent, low-priority call notification whose foreground types match those flags, and reports the
 * outcome through an optional ResultReceiver. On success it holds a partial CPU wake lock until
 * onDestroy releases it and removes the notification. The channel is created in onCreate so it
 * exists before startForeground posts to it.
 */
package ru.taltenix.twa

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.os.ResultReceiver
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

class ActiveCallForegroundService : Service() {
  /**
   * Captured once per service instance, so the notification chronometer keeps counting from
   * service creation across repeated start commands.
   */
  private val callStartedAt = System.currentTimeMillis()
  private var wakeLock: PowerManager.WakeLock? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    ensureChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A missing intent or extra gives false, because null == true is false.
    val isVideo = intent?.getBooleanExtra(EXTRA_IS_VIDEO, false) == true
    val isScreen = intent?.getBooleanExtra(EXTRA_IS_SCREEN, false) == true
    // A missing or blank title falls back to the default, e.g. "  " trims to "" and takes the
    // fallback.
    val title = intent?.getStringExtra(EXTRA_TITLE)?.trim().orEmpty()
      .ifBlank { "Звонок TALTENIX" }
    // API 33 added the typed getParcelableExtra overload; older releases need the deprecated
    // untyped call.
    val readyReceiver =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent?.getParcelableExtra(EXTRA_READY_RECEIVER, ResultReceiver::class.java)
      } else {
        @Suppress("DEPRECATION")
        intent?.getParcelableExtra<ResultReceiver>(EXTRA_READY_RECEIVER)
      }
    try {
      ServiceCompat.startForeground(
        this,
        NOTIFICATION_ID,
        buildNotification(title),
        foregroundTypes(isVideo, isScreen),
      )
      // READY is sent only after startForeground has returned, so the caller's follow-up work runs
      // once the service is already in the foreground.
      readyReceiver?.send(RESULT_READY, null)
      acquireCpuWakeLock()
    } catch (error: Throwable) {
      readyReceiver?.send(
        RESULT_FAILED,
        Bundle().apply { putString("error", error.message.orEmpty()) },
      )
      stopSelf(startId)
    }
    // The system does not recreate the service after killing it.
    return START_NOT_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    stopSelf()
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    releaseCpuWakeLock()
    @Suppress("DEPRECATION")
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  private fun foregroundTypes(isVideo: Boolean, isScreen: Boolean): Int {
    // Foreground types do not exist before API 29, so 0 is passed there. From API 29 microphone is
    // always set, and camera only from API 30 when video is requested. Example: isVideo=true,
    // isScreen=false on API 30 gives MICROPHONE or CAMERA.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
    var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    if (isVideo && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
    }
    if (isScreen) {
      type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
    }
    return type
  }

  private fun buildNotification(title: String): Notification {
    // With no launch activity this is null, and the notification then has no tap action.
    // SINGLE_TOP with CLEAR_TOP brings the existing activity forward instead of stacking a new
    // one.
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    val pendingIntent =
      launchIntent?.let {
        PendingIntent.getActivity(
          this,
          NOTIFICATION_ID,
          it,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
      }
    return NotificationCompat.Builder(this, channelId)
      .setSmallIcon(R.drawable.ic_stat_taltenix)
      .setContentTitle(title)
      .setContentText("Звонок продолжается")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setContentIntent(pendingIntent)
      .setOngoing(true)
      .setSilent(true)
      .setOnlyAlertOnce(true)
      .setUsesChronometer(true)
      .setWhen(callStartedAt)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build()
  }

  private fun ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java) ?: return
    // An existing channel is left untouched because its settings cannot be changed after creation;
    // different importance or sound needs a new channelId.
    if (manager.getNotificationChannel(channelId) != null) return
    manager.createNotificationChannel(
      NotificationChannel(
        channelId,
        "Текущий звонок",
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description = "Активные аудио- и видеозвонки TALTENIX"
        setSound(null, null)
        enableVibration(false)
      },
    )
  }

  private fun acquireCpuWakeLock() {
    // Makes repeated start commands reuse the lock already held.
    if (wakeLock?.isHeld == true) return
    val powerManager = getSystemService(PowerManager::class.java) ?: return
    @Suppress("DEPRECATION")
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Taltenix:ActiveCall")
      .apply {
        // Not reference-counted, so the single release in releaseCpuWakeLock frees it however many
        // times acquire ran. acquire has no timeout, so the lock is held until onDestroy.
        setReferenceCounted(false)
        acquire()
      }
  }

  private fun releaseCpuWakeLock() {
    // The isHeld check avoids the exception thrown when releasing a lock that is not held.
    if (wakeLock?.isHeld == true) wakeLock?.release()
    wakeLock = null
  }

  companion object {
    const val EXTRA_TITLE = "title"
    const val EXTRA_IS_VIDEO = "isVideo"
    const val EXTRA_IS_SCREEN = "isScreen"
    const val EXTRA_READY_RECEIVER = "readyReceiver"
    /**
     * Result codes sent to the ready receiver.
     */
    const val RESULT_READY = 1
    const val RESULT_FAILED = 2

    private const val channelId = "taltenix_active_calls_v1"
    private const val NOTIFICATION_ID = ACTIVE_CALL_NOTIFICATION_ID
  }
}
