/*
 * Answers one pending Dart call with a snapshot of a WorkManager download's state, progress and
 * outputs.
 */
package ru.taltenix.twa

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import io.flutter.plugin.common.MethodChannel

/** Maps a WorkManager row to the small Dart-friendly download status map. */
class UserDownloadStatusObserver(
    private val liveData: LiveData<WorkInfo?>,
    private val result: MethodChannel.Result
) : Observer<WorkInfo?> {
    override fun onChanged(value: WorkInfo?) {
        // Detached on the first change so the result is replied to only once.
        liveData.removeObserver(this)
        if (value == null) { result.success(null); return }
        // Any exception while building the map is reported as DOWNLOAD_STATUS_FAILED.
        runCatching {
            // Finished work reports byte counts from outputData; other states read progress, where
            // total is -1 when absent.
            val data = if (value.state == WorkInfo.State.SUCCEEDED || value.state == WorkInfo.State.FAILED) value.outputData else value.progress
            result.success(mapOf(
                "state" to value.state.name,
                "received" to data.getLong("received", 0L),
                "total" to data.getLong("total", -1L),
                "savedPath" to value.outputData.getString("savedPath"),
                "error" to value.outputData.getString("error")
            ))
        }.onFailure { result.error("DOWNLOAD_STATUS_FAILED", it.message, null) }
    }
}
