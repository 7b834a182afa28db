/*
 * Runs a foreground service that shows a silent, ongoing, low-priority notification while a file
 * is being sent, and does no upload work itself. onCreate creates the notification channel before
 * onStartCommand posts the notification via startForeground.
 */
package ru.taltenix.twa

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

/**
 * Foreground-сервис с постоянным тихим уведомлением об отправке файла
 * (крупная иконка в уведомлении — ic_launcher).
 */
class UploadForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    ensureChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Null when the package has no launch activity, so the notification then has no tap action.
    val pi =
      packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code NOTIF_ID plus FLAG_UPDATE_CURRENT makes repeated starts reuse and
        // refresh one PendingIntent.
        PendingIntent.getActivity(
          this,
          NOTIF_ID,
          launch,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
      }
    val largeIcon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
    val n =
      NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_taltenix)
        .setLargeIcon(largeIcon)
        .setContentIntent(pi)
        .setContentTitle("TALTENIX")
        .setContentText("Идёт отправка файла")
        .setOngoing(true)
        .setSilent(true)
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build()
    startForeground(NOTIF_ID, n)
    // If the system kills the service, it is not recreated.
    return START_NOT_STICKY
  }

  private fun ensureChannel() {
    // Notification channels exist only from API 26.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(NotificationManager::class.java) ?: return
    // An existing channel keeps its user-visible settings, so changing them here requires a new
    // CHANNEL_ID.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return
    val ch =
      NotificationChannel(
        CHANNEL_ID,
        "Отправка файлов",
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description = "Фоновая отправка файлов TALTENIX"
        setSound(null, null)
      }
    nm.createNotificationChannel(ch)
  }

  companion object {
    private const val CHANNEL_ID = "taltenix_uploads_v2"
    private const val NOTIF_ID = 7302
  }
}
