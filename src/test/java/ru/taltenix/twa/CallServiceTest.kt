/*
 * Starts the call, live session and upload foreground services through MainActivity's
 * "taltenix/calls" and "taltenix/uploads" channels. Robolectric only records service starts, so
 * the test stands in for Android. runStarted takes the next recorded start intent and builds and
 * runs the service from it. readyReceiver instead pulls the ResultReceiver out of that intent, so
 * a test can report ready or failed by hand, in any order and any number of times. Reply.answers
 * counts replies, letting each test require exactly one answer per call. The activity's volume
 * control stream shows whether call audio mode is on.
 */
package ru.taltenix.twa

import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.ResultReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The call, live session and upload foreground services as Dart starts them through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class CallServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit 4 makes a new test instance per test method, so every test gets its own activity and
     * engine.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine!!.dartExecutor

    /** The start MainActivity asked for, run as Android would run it. */
    private fun <T : Service> runStarted(type: Class<T>): T {
        val intent = shadowOf(app).nextStartedService
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
            .also { ShadowLooper.idleMainLooper() }
    }

    /**
     * Checks that the call service was asked to start, but never runs it; the test drives its
     * results itself.
     */
    private fun readyReceiver(): ResultReceiver {
        val intent = shadowOf(app).nextStartedService
        assertEquals(ActiveCallForegroundService::class.java.name, intent.component!!.className)
        @Suppress("DEPRECATION")
        return intent.getParcelableExtra(ActiveCallForegroundService.EXTRA_READY_RECEIVER)!!
    }

    /**
     * nextStoppedService is null when nothing was stopped, which yields false here instead of
     * throwing.
     */
    private fun stoppedCallService() = shadowOf(app).nextStoppedService?.component?.className == ActiveCallForegroundService::class.java.name

    @Test
    fun startCallAnswersOnceInForegroundThenStops() {
        val call = mapOf("sessionId" to "s1", "title" to "Анна", "isVideo" to true, "isScreen" to false)
        val reply = dart.ask("taltenix/calls", "startCall", call)
        ShadowLooper.idleMainLooper()
        // No answer before the service runs: startCall waits for the service to report ready.
        assertEquals(0, reply.answers)

        val service = runStarted(ActiveCallForegroundService::class.java)
        // The foreground notification title comes from the call's "title" argument.
        assertEquals("Анна", shadowOf(service).lastForegroundNotification.extras.getCharSequence("android.title").toString())
        assertEquals(true, reply.await().value)
        assertEquals(1, reply.answers)
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.volumeControlStream)

        assertEquals(1, dart.ask("taltenix/calls", "stopCall", mapOf("sessionId" to "s1")).await().answers)
        assertTrue(stoppedCallService())
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, activity.volumeControlStream)
    }

    @Test
    fun failedStartsAnswerTheirErrorOnce() {
        // Call: the service reports a failure, then a second one and a late ready.
        val call = dart.ask("taltenix/calls", "startCall", mapOf("sessionId" to "s2", "isVideo" to false, "isScreen" to false))
        val receiver = readyReceiver()
        // Two failures and a late ready; only the first failure's error text reaches Dart, and
        // nothing after it adds an answer.
        receiver.send(ActiveCallForegroundService.RESULT_FAILED, Bundle().apply { putString("error", "denied") })
        receiver.send(ActiveCallForegroundService.RESULT_FAILED, Bundle().apply { putString("error", "again") })
        receiver.send(ActiveCallForegroundService.RESULT_READY, null)
        call.await()
        assertEquals(1, call.answers)
        assertEquals("CALL_SERVICE_FAILED", call.code)
        assertEquals("denied", call.message)
        assertTrue(stoppedCallService())
        // A failed start must not leave the activity on the voice call stream.
        assertNotEquals(AudioManager.STREAM_VOICE_CALL, activity.volumeControlStream)

        // Live session: a failure answers its own error once.
        val live = dart.ask("taltenix/calls", "startLiveSession", mapOf("sessionId" to "l1", "title" to "Эфир"))
        val liveReceiver = readyReceiver()
        // A failure with no bundle makes the live session answer with the default message checked
        // below.
        liveReceiver.send(ActiveCallForegroundService.RESULT_FAILED, null)
        liveReceiver.send(ActiveCallForegroundService.RESULT_READY, null)
        live.await()
        assertEquals(1, live.answers)
        assertEquals("LIVE_SESSION_SERVICE_FAILED", live.code)
        assertEquals("Foreground service failed", live.message)
    }

    @Test
    fun liveSessionStartsAndStops() {
        val live = dart.ask("taltenix/calls", "startLiveSession", mapOf("sessionId" to "l2", "title" to "Эфир"))
        val service = runStarted(ActiveCallForegroundService::class.java)
        assertEquals("Эфир", shadowOf(service).lastForegroundNotification.extras.getCharSequence("android.title").toString())
        assertEquals(true, live.await().value)
        assertEquals(1, dart.ask("taltenix/calls", "stopLiveSession", mapOf("sessionId" to "l2")).await().answers)
        assertTrue(stoppedCallService())
    }

    @Test
    fun uploadStartShowsForegroundNotification() {
        // Upload start is answered before the service is run, unlike calls, which wait for ready.
        assertEquals(1, dart.ask("taltenix/uploads", "start").await().answers)
        val service = runStarted(UploadForegroundService::class.java)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Идёт отправка файла", notification.extras.getCharSequence("android.text").toString())
        assertEquals(1, dart.ask("taltenix/uploads", "stop").await().answers)
        // Stopping uploads stops UploadForegroundService itself.
        assertEquals(UploadForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
