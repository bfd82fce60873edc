/*
 * Runs a WorkManager job in a fixed order. It refreshes configuration when the fetched Android
 * config is local, sets up logging from the remote config, and then hands off to the subclass's
 * doWorkForResult. Subclasses supply only that method and can read their work type from the
 * request's input data.
 */
package io.vallelin.locs.xdk.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import io.vallelin.common.utils.MainConfigFetch
import io.vallelin.common.utils.SafeActionUtils
import io.vallelin.common.utils.XLoggerHelper
import io.vallelin.locs.xdk.utils.WorkManagerUtils
import io.vallelin.networkmodule.utils.NetworkHelper

abstract class BaseWorker(
        context: Context,
        val workerParameters: WorkerParameters)
    : Worker(context, workerParameters) {


    /**
     * Called from doWork once config and logging setup are done; its return value becomes the
     * worker's result.
     */
    abstract fun doWorkForResult(): ListenableWorker.Result

    override fun doWork(): Result {

        val remoteConfig = MainConfigFetch.getConfig(applicationContext).android

        if (remoteConfig.isLocal) {
            NetworkHelper.downloadConfigAndReinitialize(applicationContext)
        }

        XLoggerHelper.initializeWithRemoteConfigOnly(applicationContext)

        // Starts as the failure result, so if the block never assigns it, the job reports failure.
        var result: Result = WorkManagerUtils.provideResultFailure()
        SafeActionUtils.tryCatchThrowable {
            result = doWorkForResult()
        }

        return result
    }

    private inline fun <reified E : Enum<E>> workTypeAsEnum(): E? =
            workTypeAsString()?.let {
                try {
                    enumValueOf<E>(it)
                }
                catch (e: IllegalArgumentException) {
                    null
                }
            }

    fun workTypeAsString(): String? =
            WorkManagerUtils.workType(workerParameters.inputData)


}
