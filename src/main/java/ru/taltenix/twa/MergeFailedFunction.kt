package ru.taltenix.twa

import io.flutter.plugin.common.MethodChannel

/** Function reference that reports a failed merge to the given Flutter Result. */
internal class MergeFailedFunction(private val result: MethodChannel.Result) : (Throwable) -> Unit {
    /**
     * Forwards to mergeFailed with the Result bound at construction, so each call reports its
     * throwable to that one Dart call.
     */
    override fun invoke(throwable: Throwable) = mergeFailed(result, throwable)
}
