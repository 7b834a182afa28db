package ru.taltenix.twa

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.FolderDocumentsProvider
import standin.StandIns

/** The notebook and winter card backups, called as Dart calls them, and the notebook archive's rules. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * The Robolectric application; its filesDir holds the book folder, and its cacheDir holds
     * archive copies and import stages.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The one media name, used as the file in the book folder and as an archive entry; with "../"
     * in front it becomes the name write must refuse.
     */
    private val media = "0123abcd-0000-4000-8000-00000000cafe.jpg"
    /**
     * Manifest text passed to publish and write; a good import must reproduce it byte for byte as
     * book.json.
     */
    private val manifest = """{"title":"Книга"}"""

    /** A notebook folder with one media file. */
    private fun book() = File(app.filesDir, "book").apply { mkdirs(); File(this, media).writeBytes(ByteArray(3000) { it.toByte() }) }

    /**
     * Returns every Downloads row as a content URI by stepping the cursor until moveToNext is
     * false. `use` closes the cursor, and `!!` fails the test on a null cursor. An empty list
     * means no backup is left in Downloads.
     */
    private fun downloads() = app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID), null, null, null)!!
        .use { rows -> generateSequence { if (rows.moveToNext()) ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, rows.getLong(0)) else null }.toList() }

    @Test
    fun notebookPublishesAndImportsWithAPasswordThenToAPickedFolder() {
        StandIns.install().use {
            // setup() takes the activity through create, start and resume, so its Flutter engine
            // and channel handlers exist before any ask.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val dart = activity.flutterEngine!!.dartExecutor
            // A 64-character owner; the expected names continue with "ababab-", which matches its
            // first six characters.
            val owner = "ab".repeat(32)
            val publish = mapOf("owner" to owner, "password" to "secret", "root" to book().path, "manifest" to manifest, "files" to listOf(media))
            val shown = dart.ask("taltenix/notebook", "publish", publish).await().value as String
            assertTrue(shown, shown.startsWith("Загрузки/Taltenix/Notes/Заметки-ababab-"))
            // single() fails unless publishing added exactly one Downloads row.
            val published = downloads().single()
            // Import takes a file path, so the published content URI is copied into a cache file
            // first.
            val source = File(app.cacheDir, "in.znbook")
            app.contentResolver.openInputStream(published)!!.use { input -> source.outputStream().use { input.copyTo(it) } }

            // Each attempt gets its own stage directory, created before the call, so a refused
            // import cannot reuse a successful one's output.
            fun import(password: String, stage: String) = dart.ask("taltenix/notebook", "import",
                mapOf("owner" to owner, "password" to password, "source" to source.path, "stage" to File(app.cacheDir, stage).apply { mkdirs() }.path)).await()
            assertEquals(true, import("secret", "book-import-1").value)
            assertEquals(manifest, File(app.cacheDir, "book-import-1/book.json").readText())
            assertArrayEquals(File(book(), media).readBytes(), File(app.cacheDir, "book-import-1/$media").readBytes())
            // An empty password gives the error code "password"; a wrong one gives "archive" (next
            // assertion).
            assertEquals("password", import("", "book-import-2").code)
            // GCM cannot tell a wrong password from a damaged archive.
            assertEquals("archive", import("wrong", "book-import-3").code)

            // The picked folder: later backups go there and the earlier one in Downloads is removed.
            val folder = dart.ask("taltenix/notebook", "folder", mapOf("owner" to owner))
            val picked = Intent().setData(FolderDocumentsProvider.treeUri())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            // Answers the activity request the "folder" call started; the folder reply stays open
            // until this result arrives.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
            assertEquals(true, folder.await().value)
            val inFolder = dart.ask("taltenix/notebook", "publish", publish - "password").await().value as String
            // The shown location starts with "picked/"; stripping that prefix gives the file name
            // inside the provider's backing folder.
            assertTrue(inFolder, inFolder.startsWith("picked/Заметки-ababab-"))
            val written = File(FolderDocumentsProvider.folder(app), inFolder.removePrefix("picked/"))
            // Publishing to the picked folder leaves Downloads empty, so the earlier Downloads
            // archive has been deleted.
            assertEquals(emptyList<Any>(), downloads())
            // The passwordless archive is read with "" as the password, straight from the
            // provider's file.
            NotebookArchive.read(written, "", File(app.cacheDir, "book-import-4").apply { mkdirs() })
            assertEquals(manifest, File(app.cacheDir, "book-import-4/book.json").readText())
        }
    }

    @Test
    fun notebookArchiveRefusesTamperingTruncationAndBadNames() {
        val root = book()
        // A real archive with password "pw", written to memory with cacheDir as scratch space;
        // each refusal below damages a copy of it.
        val archive = ByteArrayOutputStream().also { NotebookArchive.write(root, manifest, listOf(media), "pw", app.cacheDir, it) }.toByteArray()
        // Counter for stage-0, stage-1 and so on, giving every refused read an empty stage.
        var stages = 0
        // fail() throws AssertionError, which is not an Exception, so a read that succeeds escapes
        // the catch and fails the test. The final check proves a refused read wrote no manifest.
        fun refused(bytes: ByteArray, password: String = "pw") {
            val source = File(app.cacheDir, "x.znbook").apply { writeBytes(bytes) }
            val stage = File(app.cacheDir, "stage-${stages++}").apply { mkdirs() }
            try { NotebookArchive.read(source, password, stage); fail("read an archive it should refuse") } catch (_: Exception) {}
            assertFalse(File(stage, "book.json").exists())
        }
        // Raises one byte 30 bytes before the end by one; the length stays the same, so only
        // authentication can catch it.
        refused(archive.copyOf().also { it[it.size - 30] = (it[it.size - 30] + 1).toByte() })
        refused(archive.copyOf(archive.size - 20)) // the empty final frame cut off
        // One trailing zero byte after a valid archive must also be refused.
        refused(archive + 0)

        // Names that could leave the folder are refused when writing and when reading.
        try { NotebookArchive.write(root, manifest, listOf("../$media"), "", app.cacheDir, ByteArrayOutputStream()); fail() } catch (_: IllegalArgumentException) {}
        // A plain zip holding an entry "../escape" and a book.json, one byte each, built by hand
        // because write would refuse the first name.
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { for (name in listOf("../escape", "book.json")) { it.putNextEntry(ZipEntry(name)); it.write(1); it.closeEntry() } }
        }
        // The header text, a zero byte, then the unencrypted zip, read with the empty password.
        refused("ZNBOOK01".toByteArray() + 0 + zip.toByteArray(), "")
        // The stage is a child of cacheDir, so extracting "../escape" would have created this
        // file.
        assertFalse(File(app.cacheDir, "escape").exists())
    }

    @Test
    fun winterCardIsSavedFoundNewestFirstAndShared() {
        StandIns.install().use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val dart = activity.flutterEngine!!.dartExecutor
            // A 12-character tag; the inserted names below embed a tag after "Taltenix-Yolka-".
            val tag = "0123456789ab"
            // 200 bytes of 7, unlike the 300 zero bytes saved first and the 150-byte inserts, so
            // each card can be told apart by content.
            val card = ByteArray(200) { 7 }
            assertEquals(true, dart.ask("taltenix/winter_backup", "save", mapOf("tag" to tag, "bytes" to ByteArray(300))).await().value)
            // A second save overwrites the first card rather than adding one.
            assertEquals(true, dart.ask("taltenix/winter_backup", "save", mapOf("tag" to tag, "bytes" to card)).await().value)
            // An older card of the same tag, added later, and another account's card.
            val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            // Inserts a same-tag copy with a " (1)" suffix and one card for another tag
            // (ffffffffffff), bypassing save.
            for ((name, bytes) in listOf("Taltenix-Yolka-$tag (1).png" to ByteArray(150) { 1 }, "Taltenix-Yolka-ffffffffffff.png" to ByteArray(150) { 2 })) {
                val row = app.contentResolver.insert(images, ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    // DATE_MODIFIED is in seconds, hence /1000; the 3600 puts both inserts an hour
                    // before the saved card.
                    put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000 - 3600)
                })!!
                app.contentResolver.openOutputStream(row)!!.use { it.write(bytes) }
            }
            val found = dart.ask("taltenix/winter_backup", "find", mapOf("tag" to tag)).await().value as List<*>
            // Expected order is the saved 200-byte card, then the older same-tag copy; the other
            // tag's card and the overwritten 300-byte save are absent.
            assertEquals(listOf(card.toList(), ByteArray(150) { 1 }.toList()), found.map { (it as ByteArray).toList() })

            val inbox = File(app.cacheDir, "share_inbox").apply { mkdirs() }
            val shared = File(inbox, "card.png").apply { writeBytes(card) }
            // The value is read without await, so share must answer before it returns.
            assertEquals(true, dart.ask("taltenix/winter_backup", "share", mapOf("tag" to tag, "path" to shared.path)).value)
            // Share launches ACTION_CHOOSER, wrapping the real send intent in EXTRA_INTENT.
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("image/png", send.type)
            @Suppress("DEPRECATION")
            assertArrayEquals(card, app.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.readBytes())
            // Only a file directly inside the share inbox is shared.
            assertEquals(false, dart.ask("taltenix/winter_backup", "share", mapOf("tag" to tag, "path" to "$inbox/../card.png")).value)
        }
    }
}
