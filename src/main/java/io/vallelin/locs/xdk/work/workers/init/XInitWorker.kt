/*
 * Handles the init work types after a blocking config download. INIT starts the helper only when
 * location permission is held and otherwise reports a permission-missing status. DEACTIVATE
 * removes fused location updates and cancels queued work of every known type. The remaining
 * handled types re-run initialization or refresh config. The helper and location client are
 * constructor parameters with defaults, so they can be replaced.
 */
package io.vallelin.locs.xdk.work.workers.init

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.WorkManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import io.vallelin.common.utils.SafeActionUtils
import io.vallelin.locs.xdk.initialize.AndroidXDK
import io.vallelin.locs.xdk.initialize.AndroidXDKHelper
import io.vallelin.locs.xdk.initialize.AndroidXDKResult
import io.vallelin.locs.xdk.initialize.AndroidXDKStatus
import io.vallelin.locs.xdk.utils.FLPHelper
import io.vallelin.locs.xdk.utils.PermissionHelper
import io.vallelin.locs.xdk.utils.WorkManagerUtils
import io.vallelin.locs.xdk.work.types.XInitWorkType
import io.vallelin.locs.xdk.work.types.XLocWorkType
import io.vallelin.locs.xdk.work.types.XStartupWorkType
import io.vallelin.locs.xdk.work.types.XTechWorkType
import io.vallelin.networkmodule.utils.NetworkHelper
import io.vallelin.xlog.XLog
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class XInitWorker(
    val context: Context,
    val androidXDKHelper: AndroidXDKHelper = AndroidXDKHelper(context),
    val fusedLocationProviderClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
) {

    @SuppressLint("MissingPermission")
    fun doWork(workType: XInitWorkType) {

        // Runs before the when, so every work type, even one that falls to the no-op branch, waits
        // on this download first.
        NetworkHelper.blockingDownloadConfig(context)
        XLog.d("XInitWorker.onHandleWork workType = $workType")

        when (workType) {
            XInitWorkType.INIT -> {

                if (PermissionHelper.hasLocationPermission(context))
                    androidXDKHelper.initialize()
                else
                    notifyLocationPermissionMissing()

            }
            XInitWorkType.DEACTIVATE -> {

                // Removal matches the registration only if this pending intent equals the one the
                // updates were requested with, which is why it is built through FLPHelper again.
                val task = fusedLocationProviderClient.removeLocationUpdates(
                    FLPHelper.getPendingIntentForLocationUpdates(context))

                try {
                    // Waits at most 20 seconds; a timeout, a failed task or an interruption is
                    // only logged, so deactivation still goes on to cancel the work below.
                    Tasks.await(task, 20, TimeUnit.SECONDS)
                }
                catch (e: TimeoutException) {
                    XLog.w(e)
                }
                catch (e: ExecutionException) {
                    XLog.w(e)
                }
                catch (e: InterruptedException) {
                    XLog.w(e)
                }

                // After a timeout the task may still be incomplete, in which case isSuccessful is
                // false and the failure message is logged.
                if (task.isSuccessful)
                    XLog.i("successfully removed location updates.")
                else
                    XLog.w("FAILED to remove location updates.")


                // cancel every one-time and periodic work of all work types except DEACTIVATE itself
                XInitWorkType.values()
                    .filterNot { it == XInitWorkType.DEACTIVATE }
                    .map { it.name }
                    .plus(XLocWorkType.values().map { it.name })
                    .plus(XStartupWorkType.values().map { it.name })
                    .plus(XTechWorkType.values().map { it.name })
                    .let { names ->
                            WorkManagerUtils.run {
                                // Each name yields two keys, a one-time variant and a periodic
                                // variant. Every key is then passed to both cancelUniqueWork and
                                // cancelAllWorkByTag, so work enqueued under either a unique name
                                // or a tag is cancelled.
                                names.map { asOneTimeWorkType(it) }
                                    .plus(names.map { asPeriodicWorkType(it) })
                            }
                    }
                    .forEach { SafeActionUtils.tryCatchThrowable { WorkManager.getInstance().run { cancelUniqueWork(it);cancelAllWorkByTag(it)}}} }

                XInitWorkType.RETRY_INIT_IF_ENABLED -> {
                    AndroidXDK.initializeIfEnabled(context)
                }
                XInitWorkType.REFRESH_CONFIG_AND_REINIT -> {
                    NetworkHelper.downloadConfigAndReinitialize(context)
                }
                else -> { /* NO-OP */ }
            }
        }


    /**
     * Logs an error and sends a LOCATION_PERMISSION_MISSING status through AndroidXDK; the INIT
     * branch then ends without initializing.
     */
    private fun notifyLocationPermissionMissing() {
        XLog.e("app does not have location permission, will not initialize")
        val androidXDKStatus = AndroidXDKResult(AndroidXDKStatus.LOCATION_PERMISSION_MISSING)
        AndroidXDK.sendAndroidXDKStatus(androidXDKStatus)
    }

}
