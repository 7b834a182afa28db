/*
 * Robolectric tests for offline voice transcription, from the channel call down to the PCM
 * conversion. The first drives the taltenix/voice_transcription channel through MainActivity's
 * engine and expects an unavailable error. The second registers a pass-through decoder for a
 * made-up MIME type, so decodeVoiceAudio's downmixing, resampling and refusals (VoiceTooLong,
 * VoiceNoSpeech, an aborting checkActive) can be checked on known samples. The third feeds
 * VoicePcm directly with float PCM and an overlong stream.
 */
package ru.taltenix.twa

import android.media.AudioFormat
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Voice transcription's channel and its audio decoding on Robolectric's media shadows. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The order is set before asShortBuffer because the view takes the buffer's byte order when it
     * is made; sample 1 becomes bytes 01 00.
     */
    private fun bytes(samples: ShortArray) =
        ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(samples) }.array()

    /**
     * The AssertionError from fail is caught too and rethrown because it is not T, so a block that
     * returns normally fails the test; reified is what allows the is T check.
     */
    private inline fun <reified T : Throwable> refused(block: () -> Unit) {
        try { block(); fail("expected ${T::class.simpleName}") } catch (error: Throwable) { if (error !is T) throw error }
    }

    @Test
    fun transcriptionIsUnavailableWithoutTheNativeRuntime() {
        // On an x86 ABI the native library is asked for; it is not here. No download is allowed.
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor
        val audio = File(app.cacheDir, "voice.m4a").apply { writeBytes(ByteArray(16)) }
        val reply = dart.ask("taltenix/voice_transcription", "transcribe",
            mapOf("requestId" to "r1", "audioPath" to audio.path, "download" to false)).await()
        // The refusal arrives as an error result whose code is unavailable.
        assertEquals("unavailable", reply.code)
    }

    @Test
    fun voiceAudioIsDecodedToSixteenKilohertzMonoWithinItsLimits() {
        // A decoder that hands its input through as 16-bit PCM.
        ShadowMediaCodec.addDecoder("audio/x-test", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        fun track(name: String, rate: Int, channels: Int, samples: ShortArray, durationUs: Long? = null): File {
            val file = File(app.cacheDir, name)
            // KEY_DURATION is set only when durationUs is given, so the other tracks declare no
            // duration.
            val format = MediaFormat.createAudioFormat("audio/x-test", rate, channels).apply { durationUs?.let { setLong(MediaFormat.KEY_DURATION, it) } }
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, bytes(samples))
            return file
        }

        // 0.2 s at 48 kHz stereo: every third frame, left and right averaged.
        val left = ShortArray(9_600) { (it % 1_000 * 20).toShort() }
        // Interleaved left then right, with right at half of left: left[3] is 60 and its right is
        // 30.
        val stereo = ShortArray(19_200) { if (it % 2 == 0) left[it / 2] else (left[it / 2] / 2).toShort() }
        val decoded = decodeVoiceAudio(track("a.m4a", 48_000, 2, stereo)) {}
        // 9,600 frames at 48 kHz are divided by 3 down to 16 kHz, giving 3,200 samples.
        assertEquals(3_200, decoded.size)
        // Expected is (L+R)/2 scaled by 1/32768; at k = 1, (60 + 30) / 65536 is about 0.00137.
        decoded.forEachIndexed { k, value -> assertEquals((left[3 * k] + left[3 * k] / 2) / 65536f, value, 1e-6f) }

        // Only 1 s of samples, but the declared 301 s is over the 300 s limit, so the declared
        // duration alone is refused.
        refused<VoiceTooLong> { decodeVoiceAudio(track("long.m4a", 16_000, 1, ShortArray(16_000) { 9_000 }, 301_000_000L)) {} }
        // Amplitude 50 out of 32,767 counts as no speech.
        refused<VoiceNoSpeech> { decodeVoiceAudio(track("silent.m4a", 16_000, 1, ShortArray(16_000) { 50 })) {} }
        // 1,599 samples is one short of 0.1 s at 16 kHz; the checkActive case below uses 1,600, so
        // only its callback aborts it.
        refused<VoiceNoSpeech> { decodeVoiceAudio(track("short.m4a", 16_000, 1, ShortArray(1_599) { 9_000 })) {} }
        // checkActive aborts decoding.
        refused<IllegalStateException> { decodeVoiceAudio(track("b.m4a", 16_000, 1, ShortArray(1_600) { 9_000 })) { error("cancelled") } }
    }

    @Test
    fun voicePcmInterpolatesFloatsAndCapsItsLength() {
        // 24 kHz float: output sample k lies at source frame 1.5 k, between two frames.
        val floats = MediaFormat.createAudioFormat("audio/raw", 24_000, 1).apply { setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT) }
        val ramp = VoicePcm(floats)
        // flip moves the limit to the written 12,000 bytes and the position back to 0, so append
        // reads every float.
        ramp.append(ByteBuffer.allocate(3_000 * 4).order(ByteOrder.LITTLE_ENDIAN).apply { repeat(3_000) { putFloat(it * 1e-4f) }; flip() })
        val resampled = ramp.finish()
        // 3,000 frames at 24 kHz resampled to 16 kHz give 3,000 / 1.5 = 2,000 samples.
        assertEquals(2_000, resampled.size)
        // Sample 1 lies at source frame 1.5, halfway between 1e-4 and 2e-4, so interpolation gives
        // 1.5e-4.
        resampled.forEachIndexed { k, value -> assertEquals(k * 1.5e-4f, value, 1e-6f) }

        // 300 s at 16 kHz is the most it keeps, even without a duration in the format.
        val mono = VoicePcm(MediaFormat.createAudioFormat("audio/raw", 16_000, 1))
        // 4,800,001 samples is one over 300 s × 16,000, and append refuses it before finish is
        // reached.
        refused<VoiceTooLong> { mono.append(ByteBuffer.wrap(bytes(ShortArray(4_800_001) { 9_000 })).order(ByteOrder.LITTLE_ENDIAN)) }
    }
}
