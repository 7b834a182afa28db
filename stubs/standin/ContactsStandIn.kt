// Stand-in for the contacts provider (authority com.android.contacts), which Robolectric does not
// hold: only its phone rows (Phone.CONTENT_URI), in SQLite. Insert, update and delete on those rows
// notify ContactsContract.AUTHORITY_URI, as the provider does on a device.
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.CancellationSignal
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone

class ContactsStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        // Rows hold only ID, display name and number, so naming another Phone column fails in
        // SQLite; the real provider has many more.
        db.execSQL("CREATE TABLE phones (${Phone._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${Phone.DISPLAY_NAME} TEXT, ${Phone.NUMBER} TEXT)")
        return true
    }

    override fun shutdown() = db.close()

    /** Phone.CONTENT_URI, or one row of it. */
    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<String>?> {
        val path = uri.pathSegments
        // Other URIs throw here, while the real contacts provider also serves contacts, raw
        // contacts and data.
        require(path.size in 2..3 && path.take(2) == Phone.CONTENT_URI.pathSegments) { "Unknown URI $uri" }
        val id = path.getOrNull(2)
        val clauses = listOfNotNull(id?.let { "${Phone._ID} = ?" }, selection?.takeIf { it.isNotBlank() }?.let { "($it)" })
        val values = listOfNotNull(id) + args.orEmpty()
        return clauses.joinToString(" AND ").ifEmpty { null } to values.toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        query(uri, projection, selection, selectionArgs, sortOrder, null)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?, cancellationSignal: CancellationSignal?): Cursor {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.query(false, "phones", projection?.let { arrayOf(*it) }, clause, args, null, null, sortOrder, null, cancellationSignal)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        where(uri, null, null)
        val id = db.insertOrThrow("phones", null, values ?: ContentValues())
        changed()
        return ContentUris.withAppendedId(Phone.CONTENT_URI, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.update("phones", values, clause, args).also { if (it > 0) changed() }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.delete("phones", clause, args).also { if (it > 0) changed() }
    }

    override fun getType(uri: Uri): String = if (uri.pathSegments.size == 3) Phone.CONTENT_ITEM_TYPE else Phone.CONTENT_TYPE

    private fun changed() = context!!.contentResolver.notifyChange(ContactsContract.AUTHORITY_URI, null)
}
