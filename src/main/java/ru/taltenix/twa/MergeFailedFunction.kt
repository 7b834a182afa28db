package ru.taltenix.twa

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/** Function reference that reports a failed merge to the given Flutter Result. */
internal class MergeFailedFunction(private val result: MethodChannel.Result) :
    FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "mergeFailed", "configureFlutterEngine\$lambda\$13\$mergeFailed(Lio/flutter/plugin/common/MethodChannel\$Result;Ljava/lang/Throwable;)V", 0), Function1<Throwable, Unit> {
    /**
     * Forwards to mergeFailed with the Result bound at construction, so each call reports its
     * throwable to that one Dart call.
     */
    override fun invoke(throwable: Throwable) = mergeFailed(result, throwable)
}
