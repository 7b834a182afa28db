package ru.taltenix.twa

import android.content.Context
import android.os.Environment
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.StandIns

/** User downloads through `taltenix/downloads`, and the media auto-download worker. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private lateinit var standIns: StandIns

    @Before
    fun start() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        standIns = StandIns.install()
    }

    @After
    fun stop() = standIns.close()

    /** Meets the work's constraints and waits until it has finished. */
    private fun run(id: UUID): WorkInfo {
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper()
            val info = WorkManager.getInstance(app).getWorkInfoById(id).get()!!
            if (info.state.isFinished || System.currentTimeMillis() > end) return info
            Thread.sleep(10)
        }
    }

    /**
     * A new activity per download; the enqueue reply is the work's UUID as text, and the same id
     * is used to query status.
     */
    private fun download(url: String, fileName: String): Map<*, *> {
        val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor
        val id = dart.ask("taltenix/downloads", "enqueue", mapOf("url" to url, "fileName" to fileName)).await().value as String
        run(UUID.fromString(id))
        return dart.ask("taltenix/downloads", "status", mapOf("id" to id)).await().value as Map<*, *>
    }

    private val downloads get() = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!

    @Test
    fun servedFileIsSavedAndReported() {
        // Each byte depends on its position, so misplaced or missing chunks change the content.
        val bytes = ByteArray(150_000) { (it % 251).toByte() }
        standIns.server.putFile("/files/report.pdf", bytes)
        val status = download("https://app.example/files/report.pdf", "report.pdf")
        val saved = File(downloads, "report.pdf")
        assertEquals("SUCCEEDED", status["state"])
        assertEquals(150_000L, status["received"])
        assertEquals(150_000L, status["total"])
        assertEquals(saved.absolutePath, status["savedPath"])
        assertTrue(saved.readBytes().contentEquals(bytes))
        // A successful download leaves no ".part" file behind.
        assertFalse(File(downloads, "report.pdf.part").exists())
    }

    @Test
    fun missingFileFailsWithItsError() {
        val status = download("https://app.example/files/none.txt", "none.txt")
        assertEquals("FAILED", status["state"])
        assertEquals("HTTP 404", status["error"])
        assertNull(status["savedPath"])
        assertFalse(File(downloads, "none.txt.part").exists())
    }

    @Test
    fun partResumesWithRangeAndStartsOverWhenChanged() {
        val bytes = "0123456789abcdefghij".toByteArray()
        val served = standIns.server.putFile("/files/notes.txt", bytes)
        val etag = "\"${served.length().toString(16)}-${served.lastModified().toString(16)}\""
        downloads.mkdirs()
        // notes.txt already exists, so the finished file must take the next free name rather than
        // overwrite it.
        File(downloads, "notes.txt").writeText("older")
        // Eight bytes already in the part, hence "bytes=8-". Total 20 is those 8 plus the 12 bytes
        // of the 206 reply.
        File(downloads, "notes.txt.part").writeBytes(bytes.copyOf(8))
        File(downloads, "notes.txt.part.validator").writeText(etag)

        val status = download("https://app.example/files/notes.txt", "notes.txt")
        val asked = standIns.server.requests.last().headers
        assertEquals("bytes=8-", asked["Range"])
        assertEquals(etag, asked["If-Range"])
        // 206 appended to the part; the taken name is kept.
        val saved = File(downloads, "notes (1).txt")
        assertEquals(saved.absolutePath, status["savedPath"])
        assertEquals(20L, status["total"])
        assertTrue(saved.readBytes().contentEquals(bytes))
        assertEquals("older", File(downloads, "notes.txt").readText())

        // A validator the server no longer matches gets the whole file (200), which starts over.
        File(downloads, "other.txt.part").writeText("stale part")
        // A validator the server does not match, so its reply is the whole file rather than a
        // range.
        File(downloads, "other.txt.part.validator").writeText("\"old\"")
        standIns.server.putFile("/files/other.txt", bytes)
        assertEquals(File(downloads, "other.txt").absolutePath, download("https://app.example/files/other.txt", "other.txt")["savedPath"])
        // The content equals the served bytes exactly, so the stale part text was thrown away
        // rather than prepended.
        assertTrue(File(downloads, "other.txt").readBytes().contentEquals(bytes))
    }

    private fun pushMedia(messageId: String, chatId: String) = mapOf(
        "fileUrl" to "/uploads/$messageId.jpg", "messageId" to messageId, "chatId" to chatId, "messageType" to "image",
    )

    /**
     * Null when nothing was queued under that message's unique name.
     */
    private fun mediaWork(messageId: String): WorkInfo? =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("taltenix-native-media-$messageId").get().singleOrNull()

    @Test
    fun mediaDownloadSavesAndRegistersFile() {
        // The active account names the storage folder (acc1) under offline_media/native.
        prefs.edit().putString("flutter.taltenix_media_active_account_id", "acc1").commit()
        val bytes = ByteArray(5_000) { it.toByte() }
        standIns.server.putFile("/uploads/m1.jpg", bytes)
        NativeMediaDownloadWorker.enqueue(app, pushMedia("m1", "c1"))
        assertEquals(WorkInfo.State.SUCCEEDED, run(mediaWork("m1")!!.id).state)

        val file = File(app.filesDir, "offline_media/native/acc1/m1.jpg")
        assertTrue(file.readBytes().contentEquals(bytes))
        // The cache index is one JSON object keyed by message id.
        val entry = JSONObject(prefs.getString("flutter.taltenix_native_media_cache_index_v1", "{}")!!).getJSONObject("m1")
        assertEquals(file.absolutePath, entry.getString("localPath"))
        assertEquals("https://app.example/uploads/m1.jpg", entry.getString("remoteUrl"))
        assertEquals(5_000L, entry.getLong("byteSize"))
        assertEquals("c1", entry.getString("chatId"))
    }

    @Test
    fun mediaSettingsAreRespected() {
        // Per-chat overrides for acc1: c2 never downloads, c3 always does.
        prefs.edit().putString("flutter.taltenix_media_active_account_id", "acc1")
            .putString("flutter.taltenix_media_exception_acc1_c2", "never")
            .putString("flutter.taltenix_media_exception_acc1_c3", "always")
            .commit()
        // A "never" chat is not queued; by default media waits for an unmetered network.
        NativeMediaDownloadWorker.enqueue(app, pushMedia("m2", "c2"))
        assertNull(mediaWork("m2"))
        NativeMediaDownloadWorker.enqueue(app, pushMedia("m4", "c4"))
        assertEquals(NetworkType.UNMETERED, mediaWork("m4")!!.constraints.requiredNetworkType)

        // Mode "never" blocks other chats but not an "always" one, which takes any network.
        prefs.edit().putString("flutter.taltenix_media_network_mode_acc1", "never").commit()
        NativeMediaDownloadWorker.enqueue(app, pushMedia("m5", "c5"))
        assertNull(mediaWork("m5"))
        NativeMediaDownloadWorker.enqueue(app, pushMedia("m3", "c3"))
        assertEquals(NetworkType.CONNECTED, mediaWork("m3")!!.constraints.requiredNetworkType)

        // Queued before the change: the run checks again and downloads nothing.
        standIns.server.putFile("/uploads/m4.jpg", ByteArray(10))
        // The run still succeeds, but it must make no request at all, so the server's request log
        // stays empty.
        assertEquals(WorkInfo.State.SUCCEEDED, run(mediaWork("m4")!!.id).state)
        assertFalse(File(app.filesDir, "offline_media/native/acc1/m4.jpg").exists())
        assertTrue(standIns.server.requests.isEmpty())
    }
}
