/*
 * Accumulates decoded PCM into a growing mono float array at WHISPER_RATE. One instance belongs to
 * one output format. append averages each interleaved frame to a mono value and emits output
 * samples by linear interpolation between consecutive frames. It keeps its position across calls,
 * so buffer boundaries do not shift the output. finish rejects short or near-silent results and
 * returns a trimmed copy.
 */
package ru.taltenix.twa

import android.media.AudioFormat
import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.abs

internal class VoicePcm(format: MediaFormat) {
    private val sourceRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    private val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    /**
     * Without KEY_PCM_ENCODING, the output is taken to be 16-bit.
     */
    private val encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
        format.getInteger(MediaFormat.KEY_PCM_ENCODING)
    } else {
        AudioFormat.ENCODING_PCM_16BIT
    }
    private val bytesPerSample = when (encoding) {
        AudioFormat.ENCODING_PCM_FLOAT -> 4
        AudioFormat.ENCODING_PCM_16BIT -> 2
        else -> throw IOException("Unsupported PCM format")
    }
    // Initial capacity: 4 seconds at 16 kHz
    private var samples = FloatArray(WHISPER_RATE * 4)
    private var size = 0
    /**
     * Source frames consumed so far, counted across all append calls.
     */
    private var sourceIndex = 0L
    /**
     * Fractional source-frame position of the next output sample.
     */
    private var nextFrame = 0.0
    private var previous = 0f
    private var peak = 0f
    /**
     * 48,000 Hz gives 3.0, so every third frame yields a sample; 44,100 Hz gives 2.75625.
     */
    private val sourceFramesPerSample = sourceRate.toDouble() / WHISPER_RATE

    init {
        if (channels !in 1..8 || sourceRate !in 8_000..192_000) {
            throw IOException("Invalid PCM format")
        }
    }

    val hasSamples: Boolean get() = size > 0

    // Downmixes to mono and resamples to 16 kHz by linear interpolation
    @Throws(VoiceTooLong::class)
    fun append(buffer: ByteBuffer) {
        val frameSize = channels * bytesPerSample
        while (buffer.remaining() >= frameSize) {
            var mixed = 0f
            repeat(channels) {
                mixed += when (encoding) {
                    AudioFormat.ENCODING_PCM_FLOAT -> buffer.float
                    else -> buffer.short / 32768f
                }
            }
            mixed /= channels
            // NaN or infinite values become silence so they cannot corrupt the peak or the
            // interpolation.
            if (!mixed.isFinite()) mixed = 0f
            val start = sourceIndex
            // For the first frame, previous is set to that frame, so output starts at its value
            // instead of ramping from zero.
            if (start == 0L) previous = mixed
            val end = start + 1
            // Emits each output position at or before this frame; such a position lies between
            // frames start-1 and start. At 44,100 Hz, 2.75625 is first reached when start is 3,
            // giving blend 0.75625 between frames 2 and 3.
            while (nextFrame <= start) {
                val blend = (nextFrame - (start - 1)).toFloat().coerceIn(0f, 1f)
                val value = previous + (mixed - previous) * blend
                // Checked before writing, so the array never holds more than MAX_SAMPLES.
                if (size >= MAX_SAMPLES) throw VoiceTooLong()
                // Capacity doubles but is capped: 64,000, 128,000, and so on up to 4,096,000, then
                // 4,800,000.
                if (size == samples.size) samples = samples.copyOf((size * 2).coerceAtMost(MAX_SAMPLES))
                samples[size++] = value
                // Largest absolute output value, used by the silence check in finish.
                peak = maxOf(peak, abs(value))
                nextFrame += sourceFramesPerSample
            }
            previous = mixed
            sourceIndex = end
        }
    }

    @Throws(VoiceNoSpeech::class)
    fun finish(): FloatArray {
        // Less than 0.1 s of audio or near silence counts as no speech
        if (size < WHISPER_RATE / 10 || peak < 0.003f) throw VoiceNoSpeech()
        // Trimmed to size so spare capacity is not returned.
        return samples.copyOf(size)
    }
}
