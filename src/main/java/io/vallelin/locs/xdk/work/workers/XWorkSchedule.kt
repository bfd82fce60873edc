/*
 * Describes a recurring job by its work type, period and worker class. It builds the matching
 * WorkManager periodic request, which carries the work type both as input data and as a periodic
 * tag.
 */
package io.vallelin.locs.xdk.work.workers

import androidx.work.PeriodicWorkRequest
import androidx.work.Worker
import io.vallelin.locs.xdk.utils.WorkManagerUtils
import java.util.concurrent.TimeUnit

open class XWorkSchedule(
        val workType: String,
        val period: Long,
        val periodTimeUnit: TimeUnit,
        val persisted: Boolean = true,
        val recurring: Boolean = true,
        val worker: Class<out Worker>) {

    fun periodicWorkRequest(): PeriodicWorkRequest {
        return PeriodicWorkRequest.Builder(worker, period, periodTimeUnit)
                .setInputData(WorkManagerUtils.inputData(workType))
                .addTag(WorkManagerUtils.asPeriodicWorkType(workType))
                .build()
    }

    /**
     * Converts the period to whole minutes and whole hours, both truncated; for example, 90
     * minutes reads as "90 minutes (1 hours)".
     */
    fun description(): String {
        return "$workType will be scheduled to run every " +
                "${periodTimeUnit.toMinutes(period)} minutes (${periodTimeUnit.toHours(period)} hours)"
    }

    override fun toString(): String {
        return "XWorkSchedule(workType='$workType', period=$period, periodTimeUnit=$periodTimeUnit, persisted=$persisted, recurring=$recurring)"
    }



}
