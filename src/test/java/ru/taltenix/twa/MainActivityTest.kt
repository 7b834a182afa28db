package ru.taltenix.twa

import android.app.Activity
import android.content.Intent
import android.os.BatteryManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import standin.StandIns

/** The app start: MainActivity with the Flutter stand-in, each channel answering Dart. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startAnswersEveryChannel() {
        val app = RuntimeEnvironment.getApplication()
        StandIns.install(app).use { start(app) }
    }

    private fun start(app: android.app.Application) {
        // Set up before the activity starts, so any WorkManager use during start or on the
        // download channel gets the test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // A generic emulator image gets Skia, as RendererCompatibilityPolicy says.
        ShadowBuild.setHardware("ranchu")
        ShadowBuild.setProduct("sdk_gphone64_generic")
        ShadowBuild.setModel("sdk_gphone64_arm64")
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        val activity = controller.get()
        val engine = activity.flutterEngine!!
        val dart = engine.dartExecutor
        assertTrue(engine.shellArgs.contains("--enable-impeller=false"))
        // Reads the private started field of the VaultWarmup object by reflection, passing the
        // object itself as the receiver.
        assertTrue(VaultWarmup::class.java.getDeclaredField("started").run { isAccessible = true; getBoolean(VaultWarmup) })

        // MainActivity's own channels.
        assertEquals(1, dart.ask("taltenix/calls", "stopLiveSession", mapOf("sessionId" to "s1")).await().answers)
        // An empty list of paths makes the merge fail with its error code, not produce a file.
        assertEquals("VIDEO_MERGE_FAILED", dart.ask("taltenix/video_note", "merge", mapOf("paths" to emptyList<String>(), "outputPath" to "${app.cacheDir}/n.mp4")).await().code)
        // The enqueue answer is the download id, which the status call takes back.
        val id = dart.ask("taltenix/downloads", "enqueue", mapOf("url" to "https://app.example/f.txt", "fileName" to "f.txt")).await().value
        assertEquals("ENQUEUED", (dart.ask("taltenix/downloads", "status", mapOf("id" to id)).await().value as Map<*, *>)["state"])
        assertEquals(1, dart.ask("taltenix/notifications", "markChatRead", mapOf("data" to mapOf("chatId" to "c1"))).await().answers)
        assertEquals(1, dart.ask("taltenix/uploads", "start").await().answers)
        // The shadow records started services in order, so this is the first one started after the
        // uploads call.
        assertEquals(UploadForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val events = Events()
        assertTrue(dart.listen("taltenix/battery", null, events))
        // Level 30 on a scale of 200 should come out as 15, and the full status should count as
        // charging.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL))
        // This empty reply is awaited only for the wait, so the sticky broadcast is handled before
        // the events are read.
        Reply().await(0)
        assertEquals(mapOf("level" to 15, "charging" to true), events.received.last())

        // The components it creates on the same messenger.
        assertEquals(1, dart.ask("taltenix/reader_speech", "stop").await().answers)
        assertEquals("tag", dart.ask("taltenix/winter_backup", "find", mapOf("tag" to "x")).await().code)
        assertEquals(1, dart.ask("taltenix/contacts", "cancelRead").await().answers)
        assertEquals("unavailable", dart.ask("taltenix/voice_transcription", "isModelInstalled").await().code)
        assertEquals(true, dart.ask("taltenix/media_session", "stopMediaSession").await().value)
        // A 64-character owner. The call opens the document tree picker and holds its reply until
        // the picker returns.
        val folder = dart.ask("taltenix/notebook", "folder", mapOf("owner" to "a".repeat(64)))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // A cancelled pick answers false.
        shadowOf(activity).receiveResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_CANCELED, null)
        assertEquals(false, folder.await().value)

        // Teardown closes the components and the battery stream.
        controller.pause().stop().destroy()
        // After destroy, the transcription channel has no handler left.
        assertTrue(dart.ask("taltenix/voice_transcription", "isModelInstalled").notImplemented)
        assertFalse(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is BatteryReceiver })
    }
}
