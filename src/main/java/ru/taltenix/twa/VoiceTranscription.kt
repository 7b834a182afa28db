/*
 * Bridges a Flutter method channel to on-device speech recognition. The handler records one active
 * Task for "transcribe" and runs it on a single worker thread. That thread checks the audio path,
 * verifies or downloads the model, decodes the audio and calls the native recognizer. Progress and
 * the final reply are posted back to the main thread, where active is cleared, and Task's atomic
 * flag carries cancellation to the worker. Every stage calls checkActive, so cancel or close stops
 * work at the next check, and the native call is told to stop once it has started.
 */
package ru.taltenix.twa

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection

/**
 * Expected model length; the size test runs first, so a wrongly sized file is never hashed.
 */
private const val MODEL_BYTES = 59_707_625L
private const val MODEL_SHA256 = "422f1ae452ade6f30a004d7e5c6a43195e4433bc370bf23fac9cc591f01a8898"
private const val MODEL_URL =
    "https://huggingface.co/ggerganov/whisper.cpp/resolve/c521a4b02f422512d734391fdf08bb08c0862f68/ggml-base-q5_1.bin"

/**
 * Two lowercase hex digits per byte, the same form as MODEL_SHA256.
 */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

internal class VoiceTranscription(context: Context, messenger: BinaryMessenger) {
  /**
   * Thrown by checkActive; start catches it and replies "cancelled".
   */
  private class Cancelled : Exception()
  /**
   * requestId matches cancel calls from Dart, and nativeId is the number passed to the native
   * side.
   */
  private class Task(val requestId: String, val nativeId: Long) {
    /**
     * Volatile because cancel may read it on another thread while the worker sets it.
     */
    @Volatile var nativeStarted = false
    private val cancelled = AtomicBoolean(false)
    fun checkActive() { if (cancelled.get()) throw Cancelled() }
    fun cancel() {
      cancelled.set(true)
      // A LinkageError from the native library is swallowed.
      if (nativeStarted) try { VoiceTranscriptionNative.cancel(nativeId) } catch (_: LinkageError) {}
    }
  }

  private companion object {
    /**
     * Companion-level, so native ids are unique across instances.
     */
    val nextTask = AtomicLong(1)
  }

  private val channel = MethodChannel(messenger, "taltenix/voice_transcription")
  private val main = Handler(Looper.getMainLooper())
  /**
   * Runs tasks one at a time; with the busy check, at most one transcription is in flight.
   */
  private val worker = Executors.newSingleThreadExecutor()
  /**
   * Canonical so the prefix check in start compares resolved paths.
   */
  private val cache = context.cacheDir.canonicalFile
  private val model = File(context.noBackupFilesDir, "voice_models/whisper-base-q5_1.bin")
  private val legacyModel = File(context.noBackupFilesDir, "voice_models/whisper-tiny-q5_1.bin")
  private var active: Task? = null
  private var closed = false

  init {
    // Removes an older model file off the main thread; failures are ignored.
    worker.execute { try { legacyModel.delete() } catch (_: Exception) {} }
    channel.setMethodCallHandler { call, response ->
      val requestId = call.argument<String>("requestId")
      when (call.method) {
        "isModelInstalled" -> if (!supportsRuntime()) response.error("unavailable", null, null)
          else response.success(model.isFile && model.length() == MODEL_BYTES)
        "transcribe" -> {
          val path = call.argument<String>("audioPath")
          when {
            // A second request gets "busy" until the reply for the first has been posted.
            active != null -> response.error("busy", null, null)
            requestId.isNullOrBlank() || path.isNullOrBlank() -> response.error("audio", null, null)
            !supportsRuntime() -> response.error("unavailable", null, null)
            else -> start(
              requestId,
              path,
              call.argument<Boolean>("download") == true,
              call.argument<String>("language")?.takeIf { it.matches(Regex("auto|[a-z]{2,3}")) } ?: "auto",
              response,
            )
          }
        }
        "cancel" -> { active?.takeIf { it.requestId == requestId }?.cancel(); response.success(null) }
        else -> response.notImplemented()
      }
    }
  }

  /**
   * Unavailable when the primary ABI is x86 and the library reports an ARM build, or when the
   * library fails to link.
   */
  private fun supportsRuntime(): Boolean = try {
    val abi = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
    !(abi.startsWith("x86") && VoiceTranscriptionNative.isArmBuild())
  } catch (_: LinkageError) {
    false
  }

  private fun start(requestId: String, path: String, allowDownload: Boolean, language: String, response: MethodChannel.Result) {
    // Set synchronously, so a second call is seen as busy at once.
    val task = Task(requestId, nextTask.getAndIncrement())
    active = task
    worker.execute {
      var result: String? = null
      // phase doubles as the error code, so a plain exception reports the last stage reached; a
      // network failure during download replies "model".
      var phase = "audio"
      try {
        val file = File(path).canonicalFile
        // The resolved file must lie inside the cache directory; canonicalization resolves ".."
        // and symlinks first.
        if (!file.path.startsWith(cache.path + File.separator) || !file.isFile) throw IOException("Audio outside application cache")
        task.checkActive()
        phase = "model"
        // The installed file is fully hashed on every transcription, and it is downloaded again
        // only if allowed.
        if (!model.isFile || model.length() != MODEL_BYTES || !sha(task, model)) {
          if (!allowDownload) throw IOException("Model must be downloaded")
          download(task)
        }
        task.checkActive()
        report(task, "audio")
        phase = "audio"
        val samples = decodeVoiceAudio(file) { task.checkActive() }
        if (samples.isEmpty()) throw IOException("Audio is empty")
        report(task, "recognition")
        phase = "recognition"
        // Set before the next check, so a cancel that arrives after that check also reaches the
        // native cancel.
        task.nativeStarted = true
        task.checkActive()
        // Uses 1 to 4 threads; 8 cores gives 4.
        val threads = Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
        // The bytes are read as UTF-8; if they come back null, result stays null and the reply is
        // error "recognition".
        result = VoiceTranscriptionNative.recognize(task.nativeId, model.path, samples, threads, language)?.toString(Charsets.UTF_8)?.trim()
        // A cancel during recognition discards the text.
        task.checkActive()
      } catch (_: Cancelled) {
        phase = "cancelled"
        result = null
      } catch (_: VoiceTooLong) {
        phase = "too_long"
      } catch (_: VoiceNoSpeech) {
        phase = "no_speech"
      } catch (_: LinkageError) {
        phase = "unavailable"
      } catch (_: Exception) {
        // Other failures are reported with the phase reached so far as the error code.
      } finally {
        // Cleared so a late cancel no longer calls the native cancel.
        task.nativeStarted = false
        main.post {
          // Cleared before replying, so the next transcribe is accepted; after close, no reply is
          // sent.
          if (active === task) active = null
          if (closed) return@post
          val value = result
          if (value == null) response.error(phase, null, null) else response.success(value)
        }
      }
    }
  }

  /**
   * Hashes in 64 KiB chunks, checking for cancellation between reads.
   */
  private fun sha(task: Task, file: File): Boolean {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().buffered().use {
      val data = ByteArray(64 * 1024)
      while (true) {
        task.checkActive()
        val read = it.read(data)
        if (read < 0) break
        digest.update(data, 0, read)
      }
    }
    return digest.digest().toHex() == MODEL_SHA256
  }

  private fun download(task: Task) {
    val directory = requireNotNull(model.parentFile)
    if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Model directory unavailable")
    // Created in the model directory so renameTo stays within one filesystem.
    val partial = File.createTempFile("model-", ".part", directory)
    var complete = false
    try {
      report(task, "model", 0)
      val connection = openModelConnection(task)
      try {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        var percent = 0
        connection.inputStream.buffered().use { input ->
          partial.outputStream().buffered().use { output ->
            val data = ByteArray(64 * 1024)
            while (true) {
              task.checkActive()
              val read = input.read(data)
              if (read < 0) break
              total += read
              // Fails as soon as more bytes than expected arrive.
              if (total > MODEL_BYTES) throw IOException("Unexpected model size")
              digest.update(data, 0, read)
              output.write(data, 0, read)
              // Integer percent, reported only when it rises; 597,077 bytes is the first total
              // that gives 1.
              val next = (total * 100 / MODEL_BYTES).toInt()
              if (next > percent) {
                percent = next
                report(task, "model", percent)
              }
            }
          }
        }
        // Both length and hash must match before installing.
        if (total != MODEL_BYTES || digest.digest().toHex() != MODEL_SHA256) throw IOException("Invalid model checksum")
        task.checkActive()
        // Checked again so a cancel during the final hash does not install.
        if (!partial.renameTo(model)) throw IOException("Unable to install model")
        complete = true
      } finally {
        connection.disconnect()
      }
    } finally {
      // The partial file is removed after any failure or cancellation.
      if (!complete) partial.delete()
    }
  }

  // Follows redirects by hand so that every hop stays on HTTPS without user info.
  private fun openModelConnection(task: Task): HttpsURLConnection {
    var url = URL(MODEL_URL)
    // Allows six requests, the original plus five redirects; a sixth redirect ends in "Too many
    // model redirects".
    repeat(6) {
      task.checkActive()
      if (url.protocol != "https" || url.userInfo != null) throw IOException("Invalid model redirect")
      val connection = (url.openConnection() as HttpsURLConnection).apply {
        instanceFollowRedirects = false
        connectTimeout = 15_000
        readTimeout = 20_000
      }
      try {
        when (connection.responseCode) {
          HttpsURLConnection.HTTP_OK -> return connection
          HttpsURLConnection.HTTP_MOVED_PERM,
          HttpsURLConnection.HTTP_MOVED_TEMP,
          HttpsURLConnection.HTTP_SEE_OTHER,
          307,
          308 -> {
            val location = connection.getHeaderField("Location") ?: throw IOException("Missing model redirect")
            // A relative Location resolves against the current URL.
            url = URL(url, location)
          }
          else -> throw IOException("Model download failed")
        }
      } catch (error: Throwable) {
        connection.disconnect()
        throw error
      }
      connection.disconnect()
    }
    throw IOException("Too many model redirects")
  }

  /**
   * Dropped after close or when another task has become active.
   */
  private fun report(task: Task, phase: String, percent: Int? = null) {
    main.post {
      if (!closed && active === task) channel.invokeMethod("progress", mapOf("requestId" to task.requestId, "phase" to phase, "percent" to percent))
    }
  }

  /**
   * Stops replies and progress, cancels the active task, and lets queued work finish while
   * refusing new work.
   */
  fun close() { closed = true; channel.setMethodCallHandler(null); active?.cancel(); worker.shutdown() }
}
