/*
 * Decodes the first audio track of a file into mono 16 kHz float samples. MediaExtractor feeds
 * compressed samples into a MediaCodec decoder, and each decoded output buffer is handed to
 * VoicePcm, which downmixes and resamples it. The output buffer flagged end-of-stream returns
 * VoicePcm.finish(). The caller's checkActive callback runs once per loop turn, so cancellation is
 * seen within about one 10 ms input wait plus one 10 ms output wait. Decoder and extractor are
 * released in the finally block whichever way the function exits.
 */
package ru.taltenix.twa

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.nio.ByteOrder

/**
 * 4,800,000 is 300 seconds at 16,000 samples per second, so this cap matches MAX_SECONDS for
 * decoded output.
 */
internal const val MAX_SAMPLES = 4_800_000
/**
 * Compared only with the container's declared duration, so a file without that key is limited by
 * MAX_SAMPLES alone.
 */
private const val MAX_SECONDS = 300
internal const val WHISPER_RATE = 16_000

/**
 * Throws VoiceTooLong for excess length, VoiceNoSpeech from finish, and IOException for a missing
 * track, a stall or a mid-stream format change; whatever checkActive throws propagates unchanged.
 */
@Throws(IOException::class)
fun decodeVoiceAudio(file: File, checkActive: () -> Unit): FloatArray {
    val extractor = MediaExtractor()
    var decoder: MediaCodec? = null
    // Records whether start() succeeded, so stop() is only called on a started codec.
    var started = false
    try {
        extractor.setDataSource(file.path)
        // Picks the lowest-index track whose MIME type begins with "audio/"; other tracks are
        // ignored.
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: throw IOException("No audio track")
        extractor.selectTrack(track)
        val input = extractor.getTrackFormat(track)
        // The duration is in microseconds, so the limit is 300,000,000; a 301 s track fails here
        // before any decoding.
        if (input.containsKey(MediaFormat.KEY_DURATION) && input.getLong(MediaFormat.KEY_DURATION) > MAX_SECONDS * 1_000_000L) {
            throw VoiceTooLong()
        }
        decoder = MediaCodec.createDecoderByType(
            requireNotNull(input.getString(MediaFormat.KEY_MIME))
        )
        decoder.configure(input, null, null, 0)
        decoder.start()
        started = true

        val info = MediaCodec.BufferInfo()
        // Built from the input format so append has a layout even if no INFO_OUTPUT_FORMAT_CHANGED
        // arrives; it is replaced when the decoder reports its output format.
        var pcm = VoicePcm(input)
        var inputDone = false
        var lastActivity = SystemClock.elapsedRealtime()
        while (true) {
            checkActive()
            if (!inputDone) {
                // Waits up to 10 ms (10,000 µs) for a free input buffer; on timeout the index is
                // negative and feeding is skipped this turn.
                val index = decoder.dequeueInputBuffer(10_000)
                if (index >= 0) {
                    val buffer = requireNotNull(decoder.getInputBuffer(index))
                    buffer.clear()
                    val size = extractor.readSampleData(buffer, 0)
                    // readSampleData returns a negative size once the track is exhausted; this is
                    // sent as an empty end-of-stream buffer, and no input is fed after it.
                    inputDone = size < 0
                    if (inputDone) {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    } else {
                        // Negative sample times are clamped to 0 before being passed as the
                        // presentation time.
                        decoder.queueInputBuffer(index, 0, size, extractor.sampleTime.coerceAtLeast(0L), 0)
                        extractor.advance()
                    }
                    lastActivity = SystemClock.elapsedRealtime()
                }
            }
            when (val index = decoder.dequeueOutputBuffer(info, 10_000)) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // Samples already appended used the old rate and layout, so a format change
                    // after them aborts decoding.
                    if (pcm.hasSamples) throw IOException("PCM format changed mid-message")
                    pcm = VoicePcm(decoder.outputFormat)
                }
                else -> if (index >= 0) {
                    try {
                        // Codec-config buffers carry setup data rather than audio, so they are
                        // skipped, as are empty buffers.
                        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            requireNotNull(decoder.getOutputBuffer(index)).run {
                                position(info.offset)
                                limit(info.offset + info.size)
                                // The window is set to the valid region, and little-endian order
                                // is set, before VoicePcm reads shorts or floats.
                                pcm.append(order(ByteOrder.LITTLE_ENDIAN))
                            }
                        }
                    } finally {
                        // Released in finally so the codec gets its buffer back even when append
                        // throws VoiceTooLong.
                        decoder.releaseOutputBuffer(index, false)
                    }
                    // Checked after release; the end-of-stream buffer may still have carried
                    // samples appended above.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        return pcm.finish()
                    }
                    lastActivity = SystemClock.elapsedRealtime()
                }
            }
            // Give up when neither input nor output has progressed for 10 seconds
            if (SystemClock.elapsedRealtime() - lastActivity > 10_000) throw IOException("Audio decoder stalled")
        }
    } finally {
        // runCatching keeps a failing stop or release from replacing an exception that is already
        // propagating.
        if (started) runCatching { decoder?.stop() }
        runCatching { decoder?.release() }
        extractor.release()
    }
}
