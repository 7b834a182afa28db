/*
 * Bridges a Flutter method channel to device storage: it saves a PNG into the shared
 * Pictures/Taltenix folder under a per-tag name, finds saved copies again, and shares a cached
 * image through the system chooser. Every call first needs a 12-character lowercase hex tag. Share
 * runs at once on the calling thread, while save and find run one at a time on a background thread
 * and reply on the UI thread. On Android 10 and later each save's content URI is remembered so the
 * next save for that tag overwrites the same image.
 */
package ru.taltenix.twa

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors

internal class WinterBackup(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    private val resolver = activity.contentResolver
    /**
     * Maps each tag to the content URI string of its last MediaStore insert; used only on Android
     * 10 and later.
     */
    private val prefs = activity.getSharedPreferences("winter-backup-v1", Context.MODE_PRIVATE)
    /**
     * One worker thread, so saves and finds never overlap and run in the order they were
     * submitted.
     */
    private val queue = Executors.newSingleThreadExecutor()
    private val channel = MethodChannel(messenger, "taltenix/winter_backup")
    private val folder = Environment.DIRECTORY_PICTURES + "/Taltenix"

    init {
        channel.setMethodCallHandler { call, result ->
            val tag = call.argument<String>("tag").orEmpty()
            // The tag goes into file names and a LIKE pattern; hex digits cannot carry path
            // separators or the % and _ wildcards.
            if (!Regex("[0-9a-f]{12}").matches(tag)) {
                result.error("tag", "Аккаунт недоступен", null)
                return@setMethodCallHandler
            }
            if (call.method == "share") {
                // A failed share is reported as false rather than as an error.
                result.success(runCatching { share(call.argument<String>("path").orEmpty()) }.getOrDefault(false))
                return@setMethodCallHandler
            }
            val bytes = call.argument<ByteArray>("bytes")
            queue.execute {
                val reply = runCatching {
                    when (call.method) {
                        "save" -> save(tag, requireNotNull(bytes))
                        "find" -> find(tag)
                        else -> error("method")
                    }
                }
                // Flutter results must be answered on the main thread, so the outcome is posted
                // back there; failures reach Dart as a "storage" error carrying only the exception
                // class name, e.g. IllegalArgumentException for a too-small image.
                activity.runOnUiThread {
                    reply.fold(result::success) { result.error("storage", it.javaClass.simpleName, null) }
                }
            }
        }
    }

    /**
     * Detaches the handler so no new work is queued; shutdown still lets already queued saves and
     * finds run and reply.
     */
    fun close() {
        channel.setMethodCallHandler(null)
        queue.shutdown()
    }

    private fun name(tag: String) = "Taltenix-Yolka-$tag.png"

    /**
     * Copies a file from cache/share_inbox into cache/share_plus under a timestamped name and
     * opens the chooser with a read grant for it; any failure, including a path outside the inbox,
     * throws and the caller turns it into false.
     */
    private fun share(path: String): Boolean {
        val source = File(path).canonicalFile
        // Canonical paths resolve .. and links, so only files directly inside share_inbox pass; a
        // file in a subfolder fails as well.
        require(source.parentFile == File(activity.cacheDir, "share_inbox").canonicalFile)
        val directory = File(activity.cacheDir, "share_plus").apply { mkdirs() }
        // Earlier shared copies are deleted so they don't pile up in the cache.
        directory.listFiles { file -> file.name.startsWith("Taltenix-Elka") }?.forEach(File::delete)
        val target = File(directory, "Taltenix-Elka-${System.currentTimeMillis()}.png")
        source.copyTo(target, overwrite = true)
        val stream = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.flutter.share_provider",
            target,
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, stream)
            // ClipData carries the URI too, so the read grant flag below covers it.
            clipData = ClipData.newRawUri(null, stream)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, "Открытка с ёлкой")
        // Keep the app's own activities out of the chooser.
        val exclude = activity.packageManager
            .queryIntentActivities(Intent(send).setPackage(activity.packageName), 0)
            .map { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, exclude.toTypedArray())
        activity.startActivity(chooser)
        return true
    }

    /**
     * Accepts 100 bytes up to MAX_BYTES and either returns true or throws.
     */
    private fun save(tag: String, bytes: ByteArray): Boolean {
        require(bytes.size in 100..MAX_BYTES)
        // Before Android 10 the file is written straight into the public folder, replacing any
        // same-named file, and the media scanner is told so galleries list it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val directory = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Taltenix",
            )
            check(directory.isDirectory || directory.mkdirs())
            val file = File(directory, name(tag)).also { it.writeBytes(bytes) }
            MediaScannerConnection.scanFile(activity, arrayOf(file.path), arrayOf("image/png"), null)
            return true
        }
        // Overwrite the image saved earlier for this tag, if it is still reachable.
        prefs.getString(tag, null)?.let { old ->
            runCatching {
                resolver.openOutputStream(Uri.parse(old), "rwt")!!.use { it.write(bytes) }
            }.onSuccess { return true }
        }
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name(tag))
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
            // IS_PENDING hides the entry from other apps until the bytes are written and the flag
            // is cleared.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = requireNotNull(resolver.insert(collection, values))
        try {
            resolver.openOutputStream(uri, "w")!!.use { it.write(bytes) }
            resolver.update(
                uri,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null,
            )
        } catch (error: Exception) {
            // Removes the half-made entry so no empty or partial image stays behind, then passes
            // the error on.
            resolver.delete(uri, null, null)
            throw error
        }
        // Stored only after a full write, so the map never points at a pending entry.
        prefs.edit().putString(tag, uri.toString()).apply()
        return true
    }

    /**
     * Returns the bytes of up to four images whose name starts with this tag's file name, newest
     * modified first; unreadable rows and files over MAX_BYTES are skipped without counting toward
     * the four.
     */
    private fun find(tag: String): List<ByteArray> {
        val result = mutableListOf<ByteArray>()
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        resolver.query(
            collection,
            arrayOf(MediaStore.Images.Media._ID),
            "${MediaStore.Images.Media.DISPLAY_NAME} LIKE ?",
            arrayOf("Taltenix-Yolka-$tag%"),
            "${MediaStore.Images.Media.DATE_MODIFIED} DESC",
        )?.use { rows ->
            while (rows.moveToNext() && result.size < 4) {
                val uri = ContentUris.withAppendedId(collection, rows.getLong(0))
                runCatching { resolver.openInputStream(uri)!!.use { it.readBytes() } }
                    .getOrNull()
                    ?.takeIf { it.size <= MAX_BYTES }
                    ?.let(result::add)
            }
        }
        return result
    }

    private companion object {
        /**
         * 48 MiB, i.e. 50,331,648 bytes; bounds both the save check and the find filter.
         */
        const val MAX_BYTES = 48 * 1024 * 1024
    }
}
