/*
 * Turns the opt-in POST response into a result that the repository returns after its blocking
 * request ends. It writes that result into a shared reference instead of returning it, because
 * accept has no return value.
 */
package io.vallelin.networkmodule.network.optant

import io.vallelin.networkmodule.data.ConsentType
import io.vallelin.networkmodule.data.OptChoiceResult
import io.reactivex.c.f
import io.reactivex.n
import kotlin.jvm.internal.Ref
import retrofit2.Response

internal class OptChoiceResponseConsumer(
    private val repository: OptantsRepository,
    private val consentedType: ConsentType,
    private val countryCode: String?,
    private val isInGdpr: Boolean,
    private val observable: Ref.ObjectRef<n<OptChoiceResult>>
) : f<Response<Void?>> {

    override fun accept(response: Response<Void?>) {
        // A successful response gives OptChoiceResult(true). Any other response, for example a
        // 500, gives an error whose message is the response's toString() text.
        observable.element = if (response.isSuccessful) {
            n.just(OptChoiceResult(response.isSuccessful))
        } else {
            n.error(Throwable(response.toString()))
        }
    }

}
