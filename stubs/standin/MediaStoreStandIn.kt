// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric does not hold:
// the Images and Downloads collections of any volume, rows in SQLite, bytes in a folder under the
// app's files dir. Pending rows (is_pending = 1) stay out of queries, as on a device.
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val folder get() = File(context!!.filesDir, "media-standin").apply { mkdirs() }

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (${MediaColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT NOT NULL, " +
                "${MediaColumns.DISPLAY_NAME} TEXT, ${MediaColumns.MIME_TYPE} TEXT, ${MediaColumns.RELATIVE_PATH} TEXT, " +
                "${MediaColumns.IS_PENDING} INTEGER NOT NULL DEFAULT 0, " +
                "${MediaColumns.DATE_ADDED} INTEGER, ${MediaColumns.DATE_MODIFIED} INTEGER)",
        )
        return true
    }

    override fun shutdown() = db.close()

    /** content://media/<volume>/images/media[/id] and content://media/<volume>/downloads[/id]. */
    private fun target(uri: Uri): Pair<String, String?> {
        val path = uri.pathSegments
        return when {
            path.size in 3..4 && path[1] == "images" && path[2] == "media" -> "images" to path.getOrNull(3)
            path.size in 2..3 && path[1] == "downloads" -> "downloads" to path.getOrNull(2)
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    private fun where(uri: Uri, selection: String?, args: Array<out String>?, visible: Boolean): Pair<String, Array<String>> {
        val (collection, id) = target(uri)
        val clauses = mutableListOf("collection = ?")
        val values = mutableListOf(collection)
        if (id != null) { clauses += "${MediaColumns._ID} = ?"; values += id }
        if (visible) clauses += "${MediaColumns.IS_PENDING} = 0"
        if (!selection.isNullOrBlank()) { clauses += "($selection)"; values += args.orEmpty() }
        return clauses.joinToString(" AND ") to values.toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (clause, args) = where(uri, selection, selectionArgs, visible = true)
        return db.query("files", projection?.let { arrayOf(*it) }, clause, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (collection, id) = target(uri)
        require(id == null) { "Insert into a collection, not $uri" }
        val now = System.currentTimeMillis() / 1000
        val row = ContentValues(values ?: ContentValues()).apply {
            put("collection", collection)
            if (!containsKey(MediaColumns.DATE_ADDED)) put(MediaColumns.DATE_ADDED, now)
            if (!containsKey(MediaColumns.DATE_MODIFIED)) put(MediaColumns.DATE_MODIFIED, now)
        }
        val inserted = db.insertOrThrow("files", null, row)
        File(folder, inserted.toString()).writeBytes(ByteArray(0))
        return ContentUris.withAppendedId(uri, inserted)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs, visible = false)
        val row = ContentValues(values ?: ContentValues()).apply {
            if (!containsKey(MediaColumns.DATE_MODIFIED)) put(MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
        }
        return db.update("files", row, clause, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs, visible = false)
        db.query("files", arrayOf(MediaColumns._ID), clause, args, null, null, null).use { rows ->
            while (rows.moveToNext()) File(folder, rows.getLong(0).toString()).delete()
        }
        return db.delete("files", clause, args)
    }

    /** The MIME type of one row, null for a collection or a missing row. */
    override fun getType(uri: Uri): String? = row(uri)?.ifEmpty { null }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (row(uri) == null) throw FileNotFoundException("No media row for $uri")
        return ParcelFileDescriptor.open(File(folder, target(uri).second!!), ParcelFileDescriptor.parseMode(mode))
    }

    /** The row's MIME type, "" when it has none; null when there is no such row. */
    private fun row(uri: Uri): String? {
        if (target(uri).second == null) return null
        val (clause, args) = where(uri, null, null, visible = false)
        return db.query("files", arrayOf("coalesce(${MediaColumns.MIME_TYPE}, '')"), clause, args, null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
    }
}
