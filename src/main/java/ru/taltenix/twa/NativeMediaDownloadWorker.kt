/*
 * Downloads media attached to push messages into app-private storage in the background and records
 * each saved file in a JSON index kept in shared preferences. The companion's enqueue validates
 * the push fields, checks the account's and chat's download settings, and schedules one unique
 * WorkManager job per message with a network constraint derived from those settings. doWork reads
 * the same input back, repeats the settings check, resolves the URL, streams the body into a
 * ".part" file, moves it into place and then registers it in the index. Settings, the active
 * account id and the cache index all live in one preferences file.
 */
package ru.taltenix.twa

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NativeMediaDownloadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    /**
     * Result mapping: failure for missing input or a permanent HTTP error, success when settings
     * forbid the download, and retry for a directory failure or any other exception.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val sourceUrl = inputData.getString(KEY_FILE_URL)?.trim().orEmpty()
        val messageId = inputData.getString(KEY_MESSAGE_ID)?.trim().orEmpty()
        val chatId = inputData.getString(KEY_CHAT_ID)?.trim().orEmpty()
        val mediaType = inputData.getString(KEY_MEDIA_TYPE)?.trim().orEmpty()
        // Missing identifiers cannot appear on a later attempt, so retrying would be pointless.
        if (sourceUrl.isBlank() || messageId.isBlank() || chatId.isBlank()) {
            return@withContext Result.failure()
        }
        // Settings may have changed since enqueue. Success rather than failure stops WorkManager
        // from scheduling a forbidden download again.
        if (!isAllowed(applicationContext, inputData)) {
            return@withContext Result.success()
        }

        val remoteUrl = resolveRemoteUrl(sourceUrl)
        // The fallback applies only to the directory name. isAllowed and the preference keys use
        // the raw, possibly blank, id.
        val accountId = activeAccountId(applicationContext).ifBlank { "default" }
        val extension = safeExtension(remoteUrl)
        // Account "a/b" becomes the directory segment "a_b", so ids cannot escape
        // offline_media/native.
        val directory = File(applicationContext.filesDir, "offline_media/native/${safeSegment(accountId)}")
        if (!directory.exists() && !directory.mkdirs()) {
            return@withContext Result.retry()
        }
        val destination = File(directory, "${safeSegment(messageId)}$extension")
        // Downloads go to a ".part" file first so a partial file is never registered.
        val temporary = File("${destination.absolutePath}.part")

        try {
            // A non-empty file from an earlier run is reused without touching the network, while a
            // zero-length file counts as absent.
            if (!destination.exists() || destination.length() <= 0L) {
                if (temporary.exists()) {
                    temporary.delete()
                }
                download(remoteUrl, temporary)
                if (temporary.length() <= 0L) throw IOException("Empty media response")
                if (destination.exists()) {
                    destination.delete()
                }
                // If rename fails, copying with overwrite and then deleting the part file still
                // leaves the full file at the destination.
                if (!temporary.renameTo(destination)) {
                    temporary.copyTo(destination, overwrite = true)
                    temporary.delete()
                }
            }
            // This also runs when the file already existed, so the index entry is rewritten with
            // the current metadata and size.
            registerCachedFile(
                applicationContext,
                messageId = messageId,
                chatId = chatId,
                remoteUrl = remoteUrl,
                mediaType = mediaType,
                fileName = inputData.getString(KEY_FILE_NAME).orEmpty(),
                localPath = destination.absolutePath,
                byteSize = destination.length(),
            )
            Result.success()
        } catch (error: PermanentDownloadException) {
            temporary.delete()
            Result.failure()
        } catch (error: Exception) {
            temporary.delete()
            Result.retry()
        }
    }

    /**
     * The connection is always disconnected in finally, even when the status check throws before
     * the body is read.
     */
    private fun download(remoteUrl: String, output: File) {
        val connection = AuthenticatedMediaConnection.open(
            applicationContext,
            remoteUrl,
        )
        try {
            val status = connection.responseCode
            // Client errors other than timeout and rate limiting will not succeed on retry.
            if (status in 400..499 && status != 408 && status != 429) {
                throw PermanentDownloadException("HTTP $status")
            }
            // Redirect and server statuses, plus 408 and 429, raise a plain IOException, so doWork
            // retries them.
            if (status !in 200..299) throw IOException("HTTP $status")
            // An unknown length is reported as -1 and skips the size check. With a header of 1000
            // and 900 bytes written, the check throws.
            val expectedBytes = connection.contentLengthLong.takeIf { it >= 0L }
            connection.inputStream.use { input ->
                FileOutputStream(output).use { stream -> input.copyTo(stream) }
            }
            if (expectedBytes != null && output.length() != expectedBytes) {
                throw IOException("Incomplete media response")
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * The keys carry a "flutter." prefix and match settings written under those names in the
         * same file.
         */
        private const val PREFS = "FlutterSharedPreferences"
        private const val PREF_NATIVE_CACHE = "flutter.taltenix_native_media_cache_index_v1"
        private const val PREF_ACTIVE_ACCOUNT = "flutter.taltenix_media_active_account_id"

        private const val KEY_MESSAGE_ID = "messageId"
        private const val KEY_CHAT_ID = "chatId"
        private const val KEY_CHAT_TYPE = "chatType"
        private const val KEY_MEDIA_TYPE = "messageType"
        private const val KEY_FILE_URL = "fileUrl"
        private const val KEY_FILE_NAME = "fileName"
        private const val KEY_EPHEMERAL = "ephemeral"

        /**
         * The push "messageType" is lowercased and must match one of these, so "Photo" passes and
         * "text" is ignored.
         */
        private val downloadableTypes = setOf(
            "image",
            "photo",
            "video",
            "voice",
            "audio",
            "file",
            "document",
            "sticker",
        )

        /**
         * Returns silently, with nothing scheduled, when any required field is missing, the type
         * is not downloadable, the message is ephemeral or settings forbid it.
         */
        fun enqueue(context: Context, pushData: Map<String, String>) {
            val sourceUrl = pushData["fileUrl"]?.trim().orEmpty()
            val messageId = pushData["messageId"]?.trim().orEmpty()
            val chatId = pushData["chatId"]?.trim().orEmpty()
            val mediaType = pushData["messageType"]?.lowercase()?.trim().orEmpty()
            if (
                sourceUrl.isBlank() ||
                messageId.isBlank() ||
                chatId.isBlank() ||
                !downloadableTypes.contains(mediaType) ||
                pushData["ephemeral"].truthy()
            ) {
                return
            }

            // The ephemeral flag and chat type are stored so that isAllowed gives the same answer
            // when the worker runs.
            val input = Data.Builder()
                .putString(KEY_MESSAGE_ID, messageId)
                .putString(KEY_CHAT_ID, chatId)
                .putString(KEY_CHAT_TYPE, pushData["chatType"].orEmpty())
                .putString(KEY_MEDIA_TYPE, mediaType)
                .putString(KEY_FILE_URL, sourceUrl)
                .putString(KEY_FILE_NAME, pushData["fileName"].orEmpty())
                .putString(KEY_EPHEMERAL, pushData["ephemeral"].orEmpty())
                .build()
            if (!isAllowed(context, input)) return

            val network = requiredNetworkType(context, input)
            val request =
                OneTimeWorkRequest.Builder(NativeMediaDownloadWorker::class.java)
                    .setInputData(input)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(network)
                            .build(),
                    )
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                    .addTag("taltenix-native-media")
                    .build()
            // One unique name per message with KEEP means a repeated push for the same message is
            // dropped while its job is still pending or running.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "taltenix-native-media-$messageId",
                ExistingWorkPolicy.KEEP,
                request,
            )
        }

        /**
         * Checks run in order: ephemeral flag, per-chat exception, per-chat-type toggle (default
         * on), then network mode. An exception of "always" returns true even when the chat type is
         * switched off.
         */
        private fun isAllowed(context: Context, data: Data): Boolean {
            if (data.getString(KEY_EPHEMERAL).truthy()) return false
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val accountId = activeAccountId(context)
            val chatId = data.getString(KEY_CHAT_ID).orEmpty()
            val exception =
                prefs.getString("flutter.taltenix_media_exception_${accountId}_$chatId", "inherit")
                    ?: "inherit"
            if (exception == "never") return false
            if (exception == "always") return true

            // Any missing or unrecognised chat type falls under the private-chat toggle.
            val chatType = when (data.getString(KEY_CHAT_TYPE)?.lowercase()) {
                "channel" -> "channel"
                "group" -> "group"
                else -> "private"
            }
            if (!prefs.getBoolean("flutter.taltenix_media_${chatType}_$accountId", true)) {
                return false
            }
            return prefs.getString(
                "flutter.taltenix_media_network_mode_$accountId",
                "wifiOnly",
            ) != "never"
        }

        /**
         * A chat with an "always" exception may use any connection. Otherwise the default
         * "wifiOnly" mode requires an unmetered network, and any other mode accepts any
         * connection.
         */
        private fun requiredNetworkType(context: Context, data: Data): NetworkType {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val accountId = activeAccountId(context)
            val chatId = data.getString(KEY_CHAT_ID).orEmpty()
            val exception =
                prefs.getString("flutter.taltenix_media_exception_${accountId}_$chatId", "inherit")
            if (exception == "always") return NetworkType.CONNECTED
            val mode =
                prefs.getString("flutter.taltenix_media_network_mode_$accountId", "wifiOnly")
            return if (mode == "wifiOnly") NetworkType.UNMETERED else NetworkType.CONNECTED
        }

        private fun activeAccountId(context: Context): String =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(PREF_ACTIVE_ACCOUNT, "")
                .orEmpty()

        /**
         * Absolute http(s) URLs pass through unchanged. "/m/a.jpg" is appended to the fixed https
         * host, and "a.jpg" is placed under its /uploads/ path.
         */
        private fun resolveRemoteUrl(source: String): String = when {
            source.startsWith("https://") || source.startsWith("http://") -> source
            source.startsWith("/") -> "https://app.example$source"
            else -> "https://app.example/uploads/$source"
        }

        private fun safeExtension(source: String): String {
            val path = runCatching { URL(source).path }.getOrDefault(source)
            val value = path.substringAfterLast('.', "").lowercase()
            return if (value.matches(Regex("[a-z0-9]{1,8}"))) ".$value" else ".bin"
        }

        /**
         * Every character outside letters, digits, dot, underscore and hyphen becomes "_", and the
         * result is cut to 120 characters.
         */
        private fun safeSegment(value: String): String =
            value.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)

        /**
         * Accepts "true" in any case or "1". Null and every other value count as false.
         */
        private fun String?.truthy(): Boolean =
            this.equals("true", ignoreCase = true) || this == "1"

        private fun registerCachedFile(
            context: Context,
            messageId: String,
            chatId: String,
            remoteUrl: String,
            mediaType: String,
            fileName: String,
            localPath: String,
            byteSize: Long,
        ) {
            // Locking on the class object serialises this read-modify-write between workers in one
            // process, so concurrent downloads cannot drop each other's entries.
            synchronized(NativeMediaDownloadWorker::class.java) {
                val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val index =
                    try {
                        // An unparsable stored index is replaced by an empty one, which discards
                        // all earlier entries on the next write.
                        JSONObject(prefs.getString(PREF_NATIVE_CACHE, "{}") ?: "{}")
                    } catch (error: Exception) {
                        JSONObject()
                    }
                // Entries are keyed by message id, so registering the same message again
                // overwrites its entry.
                index.put(
                    messageId,
                    JSONObject()
                        .put("messageId", messageId)
                        .put("chatId", chatId)
                        .put("remoteUrl", remoteUrl)
                        .put("mediaType", mediaType)
                        .put("fileName", fileName)
                        .put("localPath", localPath)
                        .put("byteSize", byteSize),
                )
                prefs.edit().putString(PREF_NATIVE_CACHE, index.toString()).apply()
            }
        }
    }
}

/**
 * Marks failures that retrying cannot fix. Because it is an IOException, it also propagates
 * through the same paths as ordinary I/O errors.
 */
private class PermanentDownloadException(message: String) : IOException(message)
