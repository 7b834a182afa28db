/*
 * Reads text aloud for Flutter through the platform TextToSpeech engine, which is created only on
 * the first speak. That first text waits in initialization until the engine's init callback,
 * re-posted to the main thread, decides readiness. Each speak and each stop raises generation, so
 * progress callbacks from earlier utterances are ignored. Only the last chunk of the current
 * utterance sends "ended" back over the channel.
 */
package ru.taltenix.twa

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

class ReaderSpeech(context: Context, messenger: BinaryMessenger) {
    private val main = Handler(Looper.getMainLooper())
    private val channel = MethodChannel(messenger, "taltenix/reader_speech")
    private var engine: TextToSpeech? = null
    /**
     * Text and result of the speak call waiting for the engine to initialize; only one can wait.
     */
    private var initialization: Pair<String, MethodChannel.Result>? = null
    private var ready = false
    private var closed = false
    /**
     * Token of the current utterance; listeners compare their captured value against it.
     */
    private var generation = 0

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "speak" -> {
                    // Input is trimmed and capped at 40,000 characters before any check.
                    val text = call.argument<String>("text").orEmpty().trim().take(40_000)
                    if (text.isEmpty() || closed) return@setMethodCallHandler result.success(false)
                    if (ready) return@setMethodCallHandler result.success(speak(text))
                    // An engine that exists but is not ready is still initializing, so a second
                    // call answers false instead of queueing; a failed init nulls the engine, so a
                    // later call retries.
                    if (engine != null) return@setMethodCallHandler result.success(false)
                    initialization = text to result
                    engine = TextToSpeech(context.applicationContext) { status ->
                        main.post {
                            val pending = initialization
                            initialization = null
                            // If close ran during init, ready stays false and the waiting call
                            // gets false.
                            ready = !closed && status == TextToSpeech.SUCCESS
                            if (status != TextToSpeech.SUCCESS) { engine?.shutdown(); engine = null }
                            pending?.let { (queued, delivered) -> delivered.success(ready && speak(queued)) }
                        }
                    }
                }
                "stop" -> { stop(); result.success(null) }
                else -> result.notImplemented()
            }
        }
    }

    fun close() {
        closed = true
        channel.setMethodCallHandler(null)
        stop()
        engine?.shutdown()
        engine = null
    }

    private fun speak(text: String): Boolean {
        val speech = engine ?: return false
        // Ё and ё lie outside the А..я range, so they are checked separately; any Cyrillic letter
        // selects Russian.
        val language = if (text.any { it in 'А'..'я' || it == 'Ё' || it == 'ё' }) "ru"
        else Locale.getDefault().language
        val preferred = speech.voices.orEmpty()
            .filter { !it.isNetworkConnectionRequired && it.locale.language == language }
        // The default voice wins if it is an offline voice in that language; otherwise the
        // highest-quality one is used, and none means false.
        val voice = speech.defaultVoice?.takeIf { it in preferred }
            ?: preferred.maxByOrNull { it.quality } ?: return false
        if (speech.setVoice(voice) != TextToSpeech.SUCCESS) return false

        val owner = ++generation
        val marker = "$owner-last"
        speech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) { if (id == marker) finish(owner) }
            @Deprecated("Android compatibility callback")
            override fun onError(id: String?) { finish(owner) }
        })
        // Split into chunks the engine accepts, preferring to break after a space.
        val limit = minOf(2_800, TextToSpeech.getMaxSpeechInputLength())
        var offset = 0
        while (offset < text.length) {
            var end = minOf(offset + limit, text.length)
            if (end < text.length) {
                // With limit 2800 and a long text, a space found after index 1400 ends the chunk
                // just after it; otherwise the cut is at 2800.
                end = text.lastIndexOf(' ', end).takeIf { it > offset + limit / 2 }?.plus(1) ?: end
                // Stepping back keeps a surrogate pair from being split across chunks.
                if (Character.isHighSurrogate(text[end - 1])) end -= 1
            }
            val chunk = text.substring(offset, end)
            val id = if (end == text.length) marker else "$owner-$offset"
            // The first chunk flushes whatever was playing; later chunks queue behind it.
            val queueMode = if (offset == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            if (speech.speak(chunk, queueMode, null, id) != TextToSpeech.SUCCESS) { stop(); return false }
            offset = end
        }
        return true
    }

    private fun finish(owner: Int) {
        // The generation is checked on the main thread, so a stop issued after the callback still
        // suppresses a stale "ended".
        main.post { if (!closed && owner == generation) channel.invokeMethod("ended", null) }
    }

    private fun stop() {
        // Raising generation makes the current listener ignore the callbacks that engine.stop
        // triggers.
        generation++
        initialization?.second?.success(false)
        initialization = null
        engine?.stop()
    }
}
