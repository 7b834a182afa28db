package ru.taltenix.twa

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.shadows.ShadowLooper

/** What a Dart call got back through the Flutter stand-in. */
class Reply : MethodChannel.Result {
    @Volatile var answers = 0
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null
    @Volatile var notImplemented = false
    /** Set when an answer came off the main thread, which Flutter refuses. */
    @Volatile var offMain = false

    private fun answered() { offMain = offMain || Looper.myLooper() != Looper.getMainLooper(); answers++ }

    override fun success(result: Any?) { value = result; answered() }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { code = errorCode; message = errorMessage; answered() }
    override fun notImplemented() { notImplemented = true; answered() }

    /** Runs the main looper until the call is answered or the time is up. */
    fun await(millis: Long = 10_000): Reply {
        val end = System.currentTimeMillis() + millis
        while (answers == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        ShadowLooper.idleMainLooper()
        check(!offMain) { "answered off the main thread" }
        return this
    }
}

/** Events an event channel sent to Dart. */
class Events : EventChannel.EventSink {
    val received = mutableListOf<Any?>()
    override fun success(event: Any?) { received += event }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { received += errorCode }
    override fun endOfStream() {}
}

/** Plays Dart: calls [method] on [channel] with [arguments] and returns its reply. */
fun DartExecutor.ask(channel: String, method: String, arguments: Any? = null): Reply =
    Reply().also { call(channel, method, arguments, it) }

/** What native code sent to Dart on [channel], as method names. */
fun DartExecutor.sentOn(channel: String): List<String> = sent.filter { it.channel == channel }.map { it.call.method }
