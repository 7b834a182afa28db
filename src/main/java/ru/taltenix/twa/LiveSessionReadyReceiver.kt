/*
 * Forwards one foreground service start result to a pending Dart call, succeeding on RESULT_READY
 * and otherwise clearing the session and returning an error.
 */
package ru.taltenix.twa

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/** Reports the live session foreground service start result to Dart exactly once. */
class LiveSessionReadyReceiver(
    handler: Handler?,
    private val completed: Ref.BooleanRef,
    private val result: MethodChannel.Result,
    private val activity: MainActivity,
    private val sessionId: String
) : ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        if (completed.element) return
        // Marked before branching, so both outcomes count as completion and later callbacks are
        // dropped.
        completed.element = true
        if (resultCode == ActiveCallForegroundService.RESULT_READY) {
            result.success(true)
        } else {
            // Removes the session registered for this sessionId so a failed start leaves no stale
            // session.
            activity.clearActiveLiveSession(sessionId)
            result.error(
                "LIVE_SESSION_SERVICE_FAILED",
                resultData?.getString("error")
                    ?: "Foreground service failed",
                null
            )
        }
    }
}
