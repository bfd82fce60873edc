/*
 * Logs a received Throwable and stores it in a shared reference, so the blocking caller can read
 * it afterwards.
 */
package io.vallelin.networkmodule.network.optant

import android.util.Log
import io.reactivex.c.f
import kotlin.jvm.internal.Ref

internal class BlockingPolicyErrorConsumer(
    private val error: Ref.ObjectRef<Throwable>
) : f<Throwable> {

    override fun accept(throwable: Throwable) {
        Log.e(TAG, "error ${throwable.localizedMessage}")
        // Overwrites any earlier value, so only the last error is kept.
        error.element = throwable
    }

}
