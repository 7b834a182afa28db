/*
 * Joins two or more recorded video segments into one MP4 file. canRemux checks whether segments
 * share rotation, track MIME types, key dimensions and codec-specific data, so that merge can copy
 * their compressed samples straight into a MediaMuxer. merge shifts each segment's timestamps by
 * the running duration of the segments before it. normalizeAndMerge instead re-encodes everything
 * through a Media3 Transformer to a 360x360 H.264/AAC file and reports back asynchronously. In
 * normalizeAndMerge, a shared settled flag and a timeout on the main looper ensure at most one of
 * its two callbacks runs.
 */
package ru.taltenix.twa

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

internal object VideoSegmentMuxer {
    @Throws(IOException::class)
    fun canRemux(paths: List<String>): Boolean {
        // A single segment never counts as remuxable, so callers with fewer than two paths get
        // false without any file being opened.
        if (paths.size < 2) return false
        val signatures = paths.map { path ->
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(path)
                // Builds one signature per file: tracks that are neither video nor audio are
                // dropped, and the rest are sorted by MIME so that track order inside the
                // container does not affect the comparison.
                val tracks = (0 until extractor.trackCount).mapNotNull { index ->
                    val format = extractor.getTrackFormat(index)
                    val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                    val fields = when {
                        mime.startsWith("video/") -> listOf(
                            MediaFormat.KEY_WIDTH,
                            MediaFormat.KEY_HEIGHT
                        )
                        mime.startsWith("audio/") -> listOf(
                            MediaFormat.KEY_SAMPLE_RATE,
                            MediaFormat.KEY_CHANNEL_COUNT
                        )
                        else -> null
                    } ?: return@mapNotNull null
                    Triple(
                        mime,
                        fields.map { if (format.containsKey(it)) format.getInteger(it) else -1 },
                        (0..2).map { csdIndex -> format.getByteBuffer("csd-$csdIndex") }
                    )
                }.sortedBy { it.first }
                Pair(readRotation(File(path)), tracks)
            } finally {
                extractor.release()
            }
        }
        // The first file must have at least one audio or video track and a rotation of 0, 90, 180
        // or 270; a file without rotation metadata makes the whole check fail. Every other
        // signature must then equal the first one.
        return signatures.first().second.isNotEmpty() &&
            signatures.first().first != null &&
            signatures.all { it == signatures.first() }
    }

    fun normalizeAndMerge(
        context: Context,
        paths: List<String>,
        outputPath: String,
        onSuccess: (String) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        val output = File(outputPath).absoluteFile
        val mainHandler = Handler(Looper.getMainLooper())
        // Shared by fail, the listener and the timeout; once it is true, every later completion,
        // error or timeout is ignored.
        var settled = false
        var timeout: Runnable? = null

        fun fail(error: Throwable) {
            if (settled) return
            settled = true
            timeout?.let(mainHandler::removeCallbacks)
            // Removes any partial output so a failed export leaves no file behind.
            output.delete()
            onFailure(error)
        }

        try {
            output.parentFile?.mkdirs()
            if (output.exists()) {
                // If the old file cannot be deleted, check throws and the catch below routes it to
                // fail.
                check(output.delete())
            }

            lateinit var transformer: Transformer
            val editedItems = paths.map { path ->
                EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(File(path)))).build()
            }
            val sequence = EditedMediaItemSequence.withAudioAndVideoFrom(editedItems)
            val composition = Composition.Builder(sequence)
                .setTransmuxVideo(false)
                .setEffects(
                    Effects(
                        emptyList(),
                        listOf(Presentation.createForWidthAndHeight(360, 360, Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP))
                    )
                )
                .build()
            transformer = Transformer.Builder(context.applicationContext)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        if (settled) return
                        // A completed export that wrote zero bytes is still treated as a failure.
                        if (output.length() <= 0L) {
                            fail(IllegalStateException("Merged video note is empty"))
                            return
                        }
                        settled = true
                        timeout?.let(mainHandler::removeCallbacks)
                        onSuccess(output.absolutePath)
                    }

                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exportException: ExportException
                    ) = fail(exportException)
                }).build()
            // Created after the transformer is built because the runnable cancels it. The listener
            // reads timeout only when it fires, so it sees this value.
            timeout = Runnable {
                if (!settled) {
                    transformer.cancel()
                    fail(IllegalStateException("Video note export timed out"))
                }
            }
            transformer.start(composition, output.absolutePath)
            // Posted only after start returns; if start throws, the catch calls fail and no
            // timeout is ever scheduled.
            mainHandler.postDelayed(timeout, 120_000L)
        } catch (error: Exception) {
            fail(error)
        }
    }

    @Throws(IOException::class)
    fun merge(paths: List<String>, outputPath: String): String {
        require(paths.size >= 2) { "At least two segments are required" }
        val sources = paths.map(::File)
        require(sources.all { it.isFile && it.length() > 0L }) {
            "Every video-note segment must exist and be non-empty"
        }

        val output = File(outputPath).apply { parentFile?.mkdirs() }
        if (output.exists()) output.delete()
        var started = false
        // Orientation and tracks come from the first segment only, because canRemux already
        // required every segment to match it.
        val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            readRotation(sources.first())?.let(muxer::setOrientationHint)
            val outputTracks = addOutputTracks(sources.first(), muxer)
            require(outputTracks.isNotEmpty()) { "No audio/video tracks in first segment" }
            muxer.start()
            started = true

            // Starts at -1 so the first sample of each track may be written at time 0.
            val lastPresentationTime = outputTracks.keys.associateWith { -1L }.toMutableMap()
            var offset = 0L
            sources.forEach { source ->
                val segmentEnd = copySegment(source, muxer, outputTracks, offset, lastPresentationTime)
                // Each segment advances the offset by the larger of its last sample end and its
                // metadata duration, and by at least 33,333 µs. Example: last sample at 966,667 µs
                // gives 1,000,000, metadata of 1,000 ms also gives 1,000,000, so the next segment
                // starts at 1,000,000 µs.
                val segmentDuration = maxOf(segmentEnd, readDurationUs(source))
                    .coerceAtLeast(framePaddingUs)
                offset += segmentDuration
            }
        } catch (error: Throwable) {
            // MediaMuxer.stop may only be called after start, so it is attempted only then, and
            // any stop failure is swallowed so the original error is the one rethrown.
            if (started) {
                runCatching { muxer.stop() }
            }
            runCatching { muxer.release() }
            output.delete()
            throw error
        }
        // stop is where the MP4 is finalized. A failure here deletes the output just like a copy
        // failure does.
        try {
            muxer.stop()
        } catch (error: Throwable) {
            runCatching { muxer.release() }
            output.delete()
            throw error
        }
        muxer.release()
        require(output.isFile && output.length() > 0L) { "Merged MP4 is empty" }
        return output.absolutePath
    }

    @Throws(IOException::class)
    private fun addOutputTracks(source: File, muxer: MediaMuxer): Map<String, Int> {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(source.absolutePath)
            buildMap {
                repeat(extractor.trackCount) { index ->
                    val format = extractor.getTrackFormat(index)
                    val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                    // Only the first track of each MIME type is mapped, so a second audio track in
                    // the first segment is ignored.
                    if ((mime.startsWith("video/") || mime.startsWith("audio/")) && mime !in this) {
                        put(mime, muxer.addTrack(format))
                    }
                }
            }
        } finally {
            extractor.release()
        }
    }

    @Throws(IOException::class)
    private fun copySegment(
        source: File,
        muxer: MediaMuxer,
        outputTracks: Map<String, Int>,
        offset: Long,
        lastPresentationTime: MutableMap<String, Long>
    ): Long {
        var maxSourceEnd = 0L
        outputTracks.forEach { (mime, outputIndex) ->
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(source.absolutePath)
                // A segment lacking a track of this MIME type is skipped for that track without
                // error.
                val inputIndex = (0 until extractor.trackCount).firstOrNull { index ->
                    extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME) == mime
                } ?: return@forEach
                val format = extractor.getTrackFormat(inputIndex)
                val bufferSize = maxOf(
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                    } else {
                        minBufferSize
                    },
                    minBufferSize
                )
                val buffer = ByteBuffer.allocateDirect(bufferSize)
                val info = MediaCodec.BufferInfo()
                extractor.selectTrack(inputIndex)
                while (true) {
                    buffer.clear()
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    // Samples with a negative or unknown time are clamped to 0 before the offset
                    // is added.
                    val sourceTime = extractor.sampleTime.coerceAtLeast(0L)
                    // Keep timestamps strictly increasing per output track across segments
                    val normalized = maxOf(
                        offset + sourceTime,
                        (lastPresentationTime[mime] ?: -1L) + 1L
                    )
                    info.set(0, size, normalized, extractor.sampleFlags)
                    muxer.writeSampleData(outputIndex, buffer, info)
                    lastPresentationTime[mime] = normalized
                    // The returned end uses source time plus one frame of padding, not the shifted
                    // time. So a segment whose last sample is at 966,667 µs reports 1,000,000 µs.
                    maxSourceEnd = maxOf(maxSourceEnd, sourceTime + framePaddingUs)
                    extractor.advance()
                }
            } finally {
                extractor.release()
            }
        }
        return maxSourceEnd
    }

    @Throws(IOException::class)
    private fun readDurationUs(file: File): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            // Metadata duration is in milliseconds and is converted to microseconds; a missing or
            // non-numeric value yields 0.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.times(1_000L)
                ?: 0L
        } finally {
            retriever.release()
        }
    }

    @Throws(IOException::class)
    private fun readRotation(file: File): Int? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull()
                ?.takeIf { it == 0 || it == 90 || it == 180 || it == 270 }
        } finally {
            retriever.release()
        }
    }

    /**
     * 4 MiB is a floor on the sample buffer; a track that declares a larger maximum input size
     * gets that size instead.
     */
    private const val minBufferSize = 4 * 1024 * 1024
    /**
     * 33,333 µs is about one thirtieth of a second. It is added after a segment's last sample and
     * is also the smallest offset step per segment.
     */
    private const val framePaddingUs = 33_333L
}
