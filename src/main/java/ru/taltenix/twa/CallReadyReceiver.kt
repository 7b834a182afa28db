/*
 * Bridges a foreground service ResultReceiver callback to a pending Dart method call, applying
 * call audio, picture-in-picture and presentation state only on a ready result.
 */
package ru.taltenix.twa

import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 * Completes Dart only after the call foreground service has entered active state.
 */
class CallReadyReceiver(
    handler: Handler?,
    private val completed: Ref.BooleanRef,
    private val errorCode: String,
    private val activity: MainActivity,
    private val isVideo: Boolean,
    private val isScreen: Boolean,
    private val sessionId: String,
    private val result: MethodChannel.Result
) : ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        // The shared flag guards against answering the same MethodChannel.Result twice.
        if (completed.element) return
        if (resultCode != ActiveCallForegroundService.RESULT_READY) {
            fail(completed, activity, result, errorCode, resultData?.getString("error") ?: "Foreground service failed")
            return
        }
        // Set before the side effects so a repeated callback returns early.
        completed.element = true
        // Hardware volume keys now adjust the voice call stream.
        activity.volumeControlStream = AudioManager.STREAM_VOICE_CALL
        activity.setCallPictureInPictureEnabled(isVideo || isScreen)
        IncomingCallPresentation.setActive(activity, true, sessionId)
        result.success(true)
    }
}
