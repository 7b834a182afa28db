/*
 * Connects a Flutter method channel to Android storage so each owner can pick a backup folder,
 * publish an encrypted notebook archive there or into Downloads, and import an archive into a
 * staging folder in the app cache. The picked folder and the last published backup are remembered
 * in shared preferences under keys built from the owner. A folder call waits in choosing until the
 * activity passes the picker result to folderResult. Publish creates a new document, writes it
 * through NotebookArchive, and only then deletes the previous backup. Call close when the activity
 * goes away.
 */
package ru.taltenix.twa

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors

/**
 * Bridges the "taltenix/notebook" channel. The folder picker opens on the calling thread. Publish
 * and import run one at a time on a single background thread, and results are always posted back
 * to the UI thread.
 */
class NotebookBackup(private val activity: Activity, messenger: BinaryMessenger) {
    private val resolver = activity.contentResolver
    private val prefs = activity.getSharedPreferences("notebook-backup-v1", Context.MODE_PRIVATE)
    private val queue = Executors.newSingleThreadExecutor()
    private val channel = MethodChannel(messenger, "taltenix/notebook")
    /**
     * Owner and pending result of the one open folder picker, so at most one folder call waits at
     * a time; folderResult, close or a failed launch clears it.
     */
    private var choosing: Pair<String, MethodChannel.Result>? = null

    init {
        channel.setMethodCallHandler { call, result ->
            val owner = call.argument<String>("owner").orEmpty()
            // The owner must be exactly 64 lowercase hex characters, because it is built into
            // preference keys and the backup file name.
            if (!owner.matches(Regex("[0-9a-f]{64}"))) return@setMethodCallHandler result.error("owner", "Аккаунт недоступен", null)
            if (call.method == "folder") {
                if (choosing != null) return@setMethodCallHandler result.error("busy", "Выбор папки уже открыт", null)
                choosing = owner to result
                try {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    // The result is not answered here; it waits in choosing until the activity
                    // passes the REQUEST result to folderResult.
                    activity.startActivityForResult(intent, REQUEST)
                } catch (_: Exception) {
                    choosing = null
                    result.error("folder", "Не удалось открыть папку", null)
                }
                return@setMethodCallHandler
            }
            if (call.method != "publish" && call.method != "import") return@setMethodCallHandler result.notImplemented()
            queue.execute {
                try {
                    val password = call.argument<String>("password").orEmpty()
                    val automatic = call.argument<Boolean>("automatic") == true
                    // An automatic publish with no password and no picked folder answers an empty
                    // string and writes nothing, instead of falling back to Downloads.
                    if (call.method == "publish" && automatic && password.isEmpty() && prefs.getString("folder-$owner", null) == null) {
                        activity.runOnUiThread { result.success("") }
                        return@execute
                    }
                    val value = if (call.method == "publish") {
                        val root = File(call.argument<String>("root")!!).canonicalFile
                        val manifest = call.argument<String>("manifest")!!
                        val files = call.argument<List<String>>("files")!!
                        publish(owner) {
                            (resolver.openOutputStream(it, "w") ?: error("Storage unavailable"))
                                .use { output -> NotebookArchive.write(root, manifest, files, password, activity.cacheDir, output) }
                        }
                    } else {
                        val source = File(call.argument<String>("source")!!)
                        val stage = File(call.argument<String>("stage")!!).canonicalFile
                        // Canonicalising first resolves ".." and links, so the stage must really
                        // be a direct child of the cache directory with a book-import- name; a
                        // failed require ends up as the archive error code.
                        require(stage.parentFile == activity.cacheDir.canonicalFile && stage.name.startsWith("book-import-"))
                        NotebookArchive.read(source, password, stage)
                        true
                    }
                    activity.runOnUiThread { result.success(value) }
                } catch (error: Exception) {
                    // Only an exception whose message is exactly "password" or "folder" keeps that
                    // code. Anything else, including a missing argument or a failed require,
                    // becomes archive.
                    val code = when (error.message) {
                        "password" -> "password"
                        "folder" -> "folder"
                        else -> "archive"
                    }
                    activity.runOnUiThread { result.error(code, if (call.method == "import") "Проверьте пароль и целостность архива" else "Не удалось обновить архив на устройстве", null) }
                }
            }
        }
    }

    fun close() {
        channel.setMethodCallHandler(null)
        // A picker still open is answered with false so the Dart call does not hang; shutdown
        // still lets tasks already queued run.
        choosing?.second?.success(false)
        choosing = null
        queue.shutdown()
    }

    fun folderResult(code: Int, data: Intent?) {
        val (owner, result) = choosing ?: return
        choosing = null
        val uri = data?.data
        // Cancelling the picker, or getting no URI back, answers false rather than an error.
        if (code != Activity.RESULT_OK || uri == null) return result.success(false)
        try {
            resolver.takePersistableUriPermission(
                uri,
                data!!.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
            )
            prefs.edit().putString("folder-$owner", uri.toString()).apply()
            result.success(true)
        } catch (_: Exception) {
            result.error("folder", "Не удалось сохранить доступ к папке", null)
        }
    }

    /**
     * Creates the target document, lets write fill it, replaces the previous backup, and returns a
     * location string for display.
     */
    private fun publish(owner: String, write: (Uri) -> Unit): String {
        val tree = prefs.getString("folder-$owner", null)?.let(Uri::parse)
        // For example, an owner starting with a1b2c3 gives Заметки-a1b2c3-<millis>.znbook, so
        // successive backups never share a name.
        val name = "Заметки-${owner.take(6)}-${System.currentTimeMillis()}.znbook"
        val created = tree?.let {
            val parent = DocumentsContract.buildDocumentUriUsingTree(it, DocumentsContract.getTreeDocumentId(it))
            DocumentsContract.createDocument(resolver, parent, "application/octet-stream", name)
        } ?: run {
            // MediaStore Downloads needs Android Q, so older devices without a picked folder fail
            // with the folder code.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) error("folder")
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
                put(MediaStore.Downloads.RELATIVE_PATH, "Download/Taltenix/Notes")
                // While IS_PENDING is 1 the entry stays hidden from other apps until the write
                // finishes.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        }
        // insert can also return null; requireNotNull then throws, and the caller reports it as
        // archive.
        val next = requireNotNull(created)
        try {
            write(next)
            // A folder whose document could not be created falls back to Downloads, pending too.
            if (next.authority == MediaStore.AUTHORITY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                // The pending flag must be cleared on exactly one row; otherwise the catch below
                // deletes the half-published entry.
                check(resolver.update(next, values, null, null) == 1)
            }
        } catch (error: Exception) {
            // runCatching keeps a failed cleanup from hiding the write error that is rethrown.
            runCatching { delete(next) }
            throw error
        }

        // The old backup is removed only after the new one is fully written, so a failed publish
        // keeps the previous one.
        val previous = prefs.getString("last-$owner", null)?.let(Uri::parse)
        // A file already gone, or one that can no longer be deleted, is left so the new backup is
        // still recorded.
        if (previous != null && previous != next) {
            try {
                delete(previous)
            } catch (_: Exception) {
            }
        }
        // commit is synchronous and checked, so success is reported only once the new backup is
        // durably recorded.
        check(prefs.edit().putString("last-$owner", next.toString()).commit())
        // The display path uses the localized Downloads folder name for MediaStore entries, or the
        // tree document id joined with the file name for picked folders.
        return if (next.authority == MediaStore.AUTHORITY) "Загрузки/Taltenix/Notes/$name"
            else DocumentsContract.getTreeDocumentId(tree) + "/" + name
    }

    /**
     * A backup may live in a picked folder (document URI) or in Downloads (MediaStore URI), so it
     * is deleted by either route.
     */
    private fun delete(uri: Uri) {
        if (DocumentsContract.isDocumentUri(activity, uri)) {
            DocumentsContract.deleteDocument(resolver, uri)
        } else {
            resolver.delete(uri, null, null)
        }
    }

    /**
     * Request code the activity must match before forwarding its result to folderResult.
     */
    companion object { const val REQUEST = 7463 }
}
