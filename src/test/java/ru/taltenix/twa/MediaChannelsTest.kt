/*
 * Calls the media session, reader speech, contacts and video note channels through MainActivity's
 * Dart executor, the way Dart calls them. Each test then checks what Kotlin answers and what it
 * sends back on the channel. Robolectric shadows stand in for the notification manager,
 * text-to-speech, the contacts provider and media extraction. When a check depends on a broadcast
 * or a callback, the test idles the main looper or fires the callback itself.
 */
package ru.taltenix.twa

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import standin.StandIns

/** The media session, reader speech, contacts and video note channels, called as Dart calls them. */
@RunWith(RobolectricTestRunner::class)
class MediaChannelsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dart: DartExecutor by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor }

    /**
     * Takes the latest call sent on the channel; it throws if nothing was sent there.
     */
    private fun lastSent(channel: String) = dart.sent.last { it.channel == channel }.call

    @Test
    fun mediaSessionShowsItsNotificationAndForwardsButtons() {
        val update = mapOf("title" to "Song", "artist" to "Band", "durationMs" to 90_000, "positionMs" to 5_000, "isPlaying" to true)
        assertEquals(true, dart.ask("taltenix/media_session", "updateMediaSession", update).await().value)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The media notification is read by the fixed id 8888; the stop at the end removes that
        // id.
        val shown = notifications.getNotification(8888)
        assertEquals("Song", shown.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(shown.extras.containsKey(Notification.EXTRA_MEDIA_SESSION))

        // The middle button pauses while playing; a fast-forward broadcast carries its step.
        shown.actions[1].actionIntent.send()
        ShadowLooper.idleMainLooper()
        assertEquals("onMediaAction", lastSent("taltenix/media_session").method)
        assertEquals(mapOf("action" to "pause"), lastSent("taltenix/media_session").arguments)
        // setPackage makes the broadcast go only to this app; the step arrives as a Long of 15000.
        app.sendBroadcast(Intent(TaltenixMediaSessionManager.ACTION_FAST_FORWARD).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        assertEquals(mapOf("action" to "seekRelative", "deltaMs" to 15_000L), lastSent("taltenix/media_session").arguments)

        assertEquals(true, dart.ask("taltenix/media_session", "stopMediaSession").await().value)
        assertNull(notifications.getNotification(8888))
    }

    @Test
    fun readerSpeechSpeaksLongTextInChunksAndEndsOnce() {
        // A Russian voice is registered with the text-to-speech shadow before any speech is asked
        // for.
        ShadowTextToSpeech.addVoice(Voice("ru-offline", Locale("ru"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        // 700 six-character words minus the trailing space make 4199 characters. With chunks of at
        // most 2800, that gives two chunks, the first cut after a space.
        val text = "слово ".repeat(700).trim()
        val speaking = dart.ask("taltenix/reader_speech", "speak", mapOf("text" to text))
        assertEquals(0, speaking.answers) // held until the engine is ready
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The engine reports successful init by hand, which releases the held speak call.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(true, speaking.await().value)
        val chunks = engine.spokenTextList
        assertEquals(2, chunks.size)
        assertTrue(chunks[0].length <= 2_800 && chunks[0].endsWith(" "))
        // Joining the chunks gives the text back, so the split drops no characters and adds none.
        assertEquals(text, chunks.joinToString(""))
        // One "ended" comes after the last chunk, not one per chunk.
        assertEquals(listOf("ended"), dart.sentOn("taltenix/reader_speech"))

        // A text stopped before its chunks finish never reports ended.
        assertEquals(true, dart.ask("taltenix/reader_speech", "speak", mapOf("text" to "ещё")).value)
        dart.ask("taltenix/reader_speech", "stop").await()
        assertTrue(engine.isStopped)
        assertEquals(listOf("ended"), dart.sentOn("taltenix/reader_speech"))
    }

    @Test
    fun contactsArePagedAfterACursorAndNeedPermission() {
        StandIns.install().use {
            // Inserts 251 rows. Row i gets the number +7900 followed by i padded to 7 digits
            // (i=250 gives +79000000250); row 1 gets a blank number.
            repeat(251) { i ->
                app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
                    put(Phone.DISPLAY_NAME, "Contact $i")
                    put(Phone.NUMBER, if (i == 1) " " else "+7900${i.toString().padStart(7, '0')}")
                })
            }
            shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS)
            // With the permission denied, the read answers an error code and reads no rows.
            assertEquals("CONTACTS_PERMISSION_DENIED", dart.ask("taltenix/contacts", "read").await().code)
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)

            // A page uses 250 rows, the blank number among them; the rest follows nextAfter.
            val first = dart.ask("taltenix/contacts", "read").await().value as Map<*, *>
            // The page reads 250 rows and drops the one with the blank number, leaving 249 items.
            // The provider ids start at 1, so nextAfter "250" is the id of the 250th row.
            assertEquals(249, (first["items"] as List<*>).size)
            assertEquals(false, first["done"])
            assertEquals("250", first["nextAfter"])
            val rest = dart.ask("taltenix/contacts", "read", mapOf("afterId" to first["nextAfter"])).await().value as Map<*, *>
            // The row after id 250 has id 251 and holds contact i=250; it is the only one left, so
            // done is true and there is no cursor.
            assertEquals(listOf(mapOf("id" to "251", "name" to "Contact 250", "number" to "+79000000250")), rest["items"])
            assertEquals(true, rest["done"])
            assertNull(rest["nextAfter"])
            // A negative cursor is rejected with its own error code.
            assertEquals("CONTACTS_CURSOR_INVALID", dart.ask("taltenix/contacts", "read", mapOf("afterId" to "-5")).await().code)
        }
    }

    @Test
    fun videoNoteRemuxesMatchingSegmentsElseReportsTheTransformer() {
        // Writes the sample text to a cache file and registers one square AVC track of the given
        // size holding those bytes, with rotation 0. The path is returned for the merge.
        fun segment(name: String, size: Int, samples: String): String {
            val file = File(app.cacheDir, name).apply { writeText(samples) }
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), MediaFormat.createVideoFormat("video/avc", size, size), samples.toByteArray())
            ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0")
            return file.path
        }
        val first = segment("a.mp4", 360, "first-")
        val second = segment("b.mp4", 360, "second")
        val output = File(app.cacheDir, "notes/note.mp4")
        val merged = dart.ask("taltenix/video_note", "merge", mapOf("paths" to listOf(first, second), "outputPath" to output.path)).await()
        assertEquals(output.absolutePath, merged.value)
        assertEquals("first-second", output.readText()) // the muxer shadow writes the samples in order

        // Segments of another size go to the transformer, whose error reaches Dart.
        val other = File(app.cacheDir, "other.mp4")
        // A 480 segment next to a 360 one fails the size match. The transformer has no encoders
        // under Robolectric, so its message reaches Dart and no output file is left.
        val failed = dart.ask("taltenix/video_note", "merge", mapOf("paths" to listOf(first, segment("c.mp4", 480, "third")), "outputPath" to other.path)).await()
        assertEquals("VIDEO_MERGE_FAILED", failed.code)
        assertTrue(failed.message!!.startsWith("No encoders"))
        assertFalse(other.exists())
    }
}
