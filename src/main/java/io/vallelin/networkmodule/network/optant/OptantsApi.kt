/*
 * Retrofit endpoints under adid-optant. They look up the consent status for an advertising id and
 * fetch the country-code list as a raw Gson tree. They also post the encrypted opt-in choice.
 */
package io.vallelin.networkmodule.network.optant

import io.vallelin.common.models.EncEventBody
import io.vallelin.networkmodule.data.GdprBody
import io.reactivex.n
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface OptantsApi {

    @GET("adid-optant/id/{advertisingId}")
    fun getConsentedStatus(@Path("advertisingId") advertisingId: String): n<GdprBody>

    @GET("adid-optant/country-codes")
    fun getCountryCodes(): n<com.google.gson.n>

    /**
     * The body is declared as Void, so callers can rely only on the status.
     */
    @POST("adid-optant")
    fun sendOptInChoice(@Body body: EncEventBody): n<Response<Void?>>

}
