/*
 * Forwards each battery broadcast to a Flutter event stream, converting the intent through
 * MainActivity.batteryInfo; null intents and a missing sink are ignored.
 */
package ru.taltenix.twa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.EventChannel

class BatteryReceiver(
    private val events: EventChannel.EventSink?,
    private val activity: MainActivity,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) events?.success(activity.batteryInfo(intent))
    }
}
