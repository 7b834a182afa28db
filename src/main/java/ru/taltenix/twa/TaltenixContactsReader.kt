/*
 * Serves a Flutter method channel that pages through the device's phone-number rows in ascending
 * row-id order and can tell Dart when the contacts provider changes. "read" checks the cursor and
 * permission, claims the single read slot held by `reading`, and hands the query to one background
 * thread. Results are posted back to the main looper. The current CancellationSignal is shared so
 * that "cancelRead" and close can abort a running read. "watch" registers one content observer
 * whose change bursts are merged into a single "changed" call, and after close every channel call
 * is rejected.
 */
package ru.taltenix.twa

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.OperationCanceledException
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.ArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Quiet period after the last provider change before "changed" is sent; each new change restarts
 * the wait, so a burst of edits within 1000 ms gives one notification.
 */
private const val CONTACT_CHANGE_COALESCE_MS = 1000L
/**
 * Rows consumed per page, counting rows skipped for bad numbers, so a page can hold fewer than 250
 * items and still report that more remain.
 */
private const val CONTACT_PAGE_SIZE = 250
/**
 * Numbers longer than this after trimming are dropped, while names longer than the next limit are
 * cut short and kept.
 */
private const val CONTACT_MAX_NUMBER_LENGTH = 64
private const val CONTACT_MAX_NAME_LENGTH = 120

/** Bounded contact-phone reader with cancellable pages and provider-backed change signals. */
class TaltenixContactsReader(
    context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    /**
     * Keeps the application context rather than the one passed in, so the long-lived observer and
     * background reads hold no shorter-lived context.
     */
    private val context = context.applicationContext
    private val channel = MethodChannel(messenger, "taltenix/contacts")
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single worker thread runs reads one after another; the `reading` flag also rejects a
     * second request instead of letting it queue.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val closed = AtomicBoolean(false)
    /**
     * True from the moment read claims the slot until readContacts' finally block releases it.
     */
    private val reading = AtomicBoolean(false)
    private var observer: ContentObserver? = null
    /**
     * Volatile because the worker thread clears it while the main thread reads it in "cancelRead"
     * and close.
     */
    @Volatile private var cancellation: CancellationSignal? = null
    /**
     * Rechecks closed and observer when it runs, so a delayed notification does not reach Dart
     * after watching stopped or the reader closed.
     */
    private val notifyChanged = Runnable {
        if (!closed.get() && observer != null) channel.invokeMethod("changed", null)
    }

    /**
     * The handler is live as soon as the object is built, so calls can arrive before any other
     * setup by the caller.
     */
    init { channel.setMethodCallHandler(this) }

    private fun permitted() = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.READ_CONTACTS,
    ) == PackageManager.PERMISSION_GRANTED

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Once closed, every method, including "cancelRead", gets CONTACTS_CLOSED.
        if (closed.get()) {
            result.error("CONTACTS_CLOSED", "Contacts reader is closed", null)
            return
        }
        when (call.method) {
            "read" -> {
                // A missing cursor starts from the beginning; an unparsable or negative one is rejected.
                val raw = call.argument<String>("afterId")
                // Traced: missing gives 0, "42" gives 42, "-1" fails takeIf and "abc" fails
                // toLongOrNull, and both of those give null and the error below.
                val after = (if (raw == null) 0L else raw.toLongOrNull())?.takeIf { it >= 0 }
                if (after == null) {
                    result.error("CONTACTS_CURSOR_INVALID", "Invalid contacts cursor", null)
                    return
                }
                read(after, result)
            }
            "watch" -> {
                // Any value other than true, including a missing argument, turns watching off.
                if (call.argument<Boolean>("enabled") == true) {
                    if (!permitted()) {
                        result.error("CONTACTS_PERMISSION_DENIED", "Contacts permission required", null)
                        return
                    }
                    // Repeated enable requests do nothing while an observer is registered, so the
                    // provider never holds two of them.
                    if (observer == null) {
                        val next = object : ContentObserver(main) {
                            override fun onChange(selfChange: Boolean) {
                                // Dropping the pending callback before posting again is what
                                // merges bursts into one "changed" call.
                                main.removeCallbacks(notifyChanged)
                                main.postDelayed(notifyChanged, CONTACT_CHANGE_COALESCE_MS)
                            }
                        }
                        try {
                            // The true flag also reports changes to any URI below the contacts
                            // authority, not only the authority URI itself.
                            context.contentResolver.registerContentObserver(
                                ContactsContract.AUTHORITY_URI, true, next,
                            )
                            // Assigned only after registration succeeds, so a failed attempt
                            // leaves observer null and a later enable tries again.
                            observer = next
                        } catch (e: SecurityException) {
                            result.error("CONTACTS_PERMISSION_DENIED", "Contacts permission required", null)
                            return
                        }
                    }
                } else {
                    stopWatching()
                }
                result.success(null)
            }
            "cancelRead" -> { cancellation?.cancel(); result.success(null) }
            else -> result.notImplemented()
        }
    }

    private fun read(afterId: Long, result: MethodChannel.Result) {
        if (!permitted()) {
            result.error("CONTACTS_PERMISSION_DENIED", "Contacts permission required", null)
            return
        }
        // compareAndSet claims the one read slot; a concurrent request gets CONTACTS_BUSY instead
        // of waiting.
        if (!reading.compareAndSet(false, true)) {
            result.error("CONTACTS_BUSY", "A contact read is already running", null)
            return
        }
        val signal = CancellationSignal()
        // Published before the task is queued so that "cancelRead" can reach a read that has not
        // started yet.
        cancellation = signal
        executor.execute { readContacts(afterId, signal, result) }
    }

    private fun readContacts(
        afterId: Long,
        signal: CancellationSignal,
        result: MethodChannel.Result,
    ) {
        try {
            val items = ArrayList<Map<String, String>>()
            // Tracks the last consumed row id, including skipped rows, so the next page resumes
            // after them rather than rereading them.
            var lastId = afterId
            var sawMore = false
            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            )
            // Selecting ids greater than the cursor in ascending order makes pages contiguous, and
            // passing the signal lets cancel abort the query itself; a null cursor becomes the
            // IllegalStateException below.
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                "${ContactsContract.CommonDataKinds.Phone._ID} > ?",
                arrayOf(afterId.toString()),
                "${ContactsContract.CommonDataKinds.Phone._ID} ASC",
                signal,
            )?.use { cursor ->
                var emitted = 0
                while (cursor.moveToNext()) {
                    // Checked on every row so that a cancel during iteration stops the loop, not
                    // only a cancel during the query.
                    signal.throwIfCanceled()
                    // One row past the limit is read only to learn that more exist and is not
                    // consumed; with 300 matching rows, row 251 sets sawMore and nextAfter is row
                    // 250's id, while exactly 250 rows end the loop with done true.
                    if (emitted >= CONTACT_PAGE_SIZE) { sawMore = true; break }
                    emitted++
                    lastId = cursor.getLong(0)
                    // A null number becomes empty and is skipped, but the row was already counted
                    // and its id recorded.
                    val number = cursor.getString(2)?.trim().orEmpty()
                    if (number.isEmpty() || number.length > CONTACT_MAX_NUMBER_LENGTH) continue
                    items.add(mapOf(
                        "id" to lastId.toString(),
                        "name" to cursor.getString(1).orEmpty().take(CONTACT_MAX_NAME_LENGTH),
                        "number" to number,
                    ))
                }
            } ?: throw IllegalStateException("Contacts provider unavailable")
            // done and nextAfter always agree: nextAfter is null exactly when done is true.
            val page = mapOf(
                "items" to items,
                "done" to !sawMore,
                "nextAfter" to if (sawMore) lastId.toString() else null,
            )
            main.post { result.success(page) }
        } catch (e: SecurityException) {
            // The specific catches come before the general one so that permission loss and
            // cancellation keep their own error codes.
            main.post { result.error("CONTACTS_PERMISSION_DENIED", "Contacts permission required", null) }
        } catch (e: OperationCanceledException) {
            main.post { result.error("CONTACTS_CANCELLED", "Contact read cancelled", null) }
        } catch (e: Exception) {
            // Also catches the IllegalStateException raised when the provider returns no cursor.
            main.post { result.error("CONTACTS_UNAVAILABLE", "Contacts are temporarily unavailable", null) }
        } finally {
            // Frees the slot and clears the signal whether the read succeeded or failed, so the
            // next "read" can start.
            cancellation = null
            reading.set(false)
        }
    }

    private fun stopWatching() {
        main.removeCallbacks(notifyChanged)
        // runCatching swallows unregister failures so the reference below is still cleared.
        observer?.let { runCatching { context.contentResolver.unregisterContentObserver(it) } }
        observer = null
    }

    fun close() {
        // Only the first call tears down; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        stopWatching()
        cancellation?.cancel()
        channel.setMethodCallHandler(null)
        // shutdown does not interrupt a running task; the cancel above makes an in-flight read
        // stop early and report CONTACTS_CANCELLED.
        executor.shutdown()
    }
}
