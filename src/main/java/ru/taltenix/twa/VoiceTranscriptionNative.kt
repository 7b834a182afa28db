/*
 * Loads the native library on first use; the task id links cancel to a running recognize call.
 */
package ru.taltenix.twa

object VoiceTranscriptionNative {
    init {
        System.loadLibrary("taltenix_voice_transcription")
    }

    external fun isArmBuild(): Boolean
    external fun recognize(taskId: Long, modelPath: String, pcm: FloatArray, threads: Int, language: String): ByteArray
    external fun cancel(taskId: Long)
}
