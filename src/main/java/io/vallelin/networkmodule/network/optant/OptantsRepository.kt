/*
 * Supplies the EU country-code set and the consent policy for an advertising id, and sends the
 * user's opt-in choice. Country codes come from the in-memory cache first. If the cache is empty,
 * they come from the server when the saved set is stale, and otherwise from SharedPreferences.
 * Server results are saved together with their timestamp, which shouldRefreshEuCountrySet reads
 * back. Policy lookups and opt-in sends block on their request, so the listener variants run them
 * on a new Thread. Listener variants always report Loading first and deliver the result on the
 * main scheduler.
 */
package io.vallelin.networkmodule.network.optant

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.f
import com.google.gson.internal.g
import com.google.gson.l
import io.vallelin.networkmodule.data.ConsentType
import io.vallelin.networkmodule.data.GdprBody
import io.vallelin.networkmodule.data.NetworkListener
import io.vallelin.networkmodule.data.NetworkResource
import io.vallelin.networkmodule.data.OptChoiceResult
import io.vallelin.networkmodule.data.Policy
import io.vallelin.networkmodule.network.mainconfig.MainConfigProvider
import io.vallelin.networkmodule.scheduler.BaseSchedulerProvider
import io.vallelin.networkmodule.utils.EncoderHelper
import io.reactivex.n
import java.util.Date
import java.util.HashSet
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class OptantsRepository(
    val context: Context,
    val schedulerProvider: BaseSchedulerProvider,
    val optantsApi: OptantsApi,
    val sharedPreferences: SharedPreferences,
    val encoderHelper: EncoderHelper,
    val gson: f,
    val mainConfigProvider: MainConfigProvider
) {

    /**
     * Once a status request succeeds, every later getObservablePolicy call returns this value with
     * no network call.
     */
    @Volatile var policyCache: Policy? = null
    /**
     * Used when the server yields no String codes, or when no set has been saved yet.
     */
    val countriesFallback: List<String> = listOf(
        "PL", "HR", "LU", "GR", "ES", "EE", "RO", "DK", "BE", "SI", "MT", "SK",
        "GB", "FI", "LT", "SE", "AT", "LV", "IT", "IE", "BG", "FR", "NL", "CY",
        "DE", "PT", "HU"
    )
    /**
     * An empty set means the codes are still unknown.
     */
    @Volatile var countriesCache: Set<String> = setOf()

    fun getCountryCodes(listener: NetworkListener<Set<String>>) {
        listener.onUpdate(NetworkResource.Loading())

        if (countriesCache.isNotEmpty()) {
            listener.onUpdate(NetworkResource.Success(countriesCache))
            return
        }

        // Whatever this emits is cached, whether it came from the server, preferences or the
        // fallback, so later calls answer at once.
        getObservableCountryCodes()
            .observeOn(schedulerProvider.main())
            .subscribe(
                io.reactivex.c.f<Set<String>> { countryCodes ->
                    countriesCache = countryCodes
                    listener.onUpdate(NetworkResource.Success(countryCodes))
                },
                CountryCodesErrorConsumer(listener)
            )
    }

    fun getObservableCountryCodes(): n<Set<String>> {
        // A non-empty cache short-circuits both the network call and the preferences read.
        if (countriesCache.isNotEmpty()) return n.just(countriesCache)

        return if (shouldRefreshEuCountrySet()) {
            optantsApi.getCountryCodes()
                .flatMap { response ->
                    val euSet = HashSet<String>()
                    // Only entry values that are Strings are kept. For example, values "DE", "FR"
                    // and 5 give the set {DE, FR}.
                    val jsonCountryCodes = convertJsonToTree(response)

                    jsonCountryCodes.forEach { (_, obj) ->
                        (obj as? String)?.let { countryCode ->
                            euSet.add(countryCode)
                        }
                    }

                    when {
                        // An empty result uses the fallback and leaves countriesCache unset.
                        // doOnNext still saves the fallback with the current time, so preferences
                        // serve it until the refresh period passes.
                        euSet.isEmpty() -> euSet.addAll(countriesFallback)
                        else -> countriesCache = euSet
                    }

                    n.just(euSet.toSet())
                }
                .doOnError(ObservableCountryCodesErrorConsumer)
                .doOnNext { euSet ->
                    saveCountrySet(euSet, Date().time)
                }
        } else {
            // When the set is not stale, the saved set is used. If the key was never written, the
            // fallback list is used.
            n.just(
                sharedPreferences.getStringSet(
                    "key:eu_countries",
                    HashSet<String>(countriesFallback)
                )
            )
        }
    }

    /**
     * getObservablePolicy blocks, so it runs off the caller's thread.
     */
    fun getPolicy(advertiserId: String, listener: NetworkListener<Policy>) {
        listener.onUpdate(NetworkResource.Loading())
        Thread {
            getObservablePolicy(advertiserId)
                .observeOn(schedulerProvider.main())
                .subscribe(PolicySuccessConsumer(listener), PolicyErrorConsumer(listener))
        }.start()
    }

    fun getObservablePolicy(advertiserId: String): n<Policy> {
        // A cache hit skips the request entirely.
        policyCache?.let { return n.just(it) }

        // Filled by BlockingPolicyErrorConsumer only when the status request fails.
        val error = Ref.ObjectRef<Throwable>()
        // Waits for the consent status request before deciding what to emit
        optantsApi.getConsentedStatus(advertiserId).blockingSubscribe(
            io.reactivex.c.f<GdprBody> { response ->
                policyCache = response.policy
            },
            BlockingPolicyErrorConsumer(error)
        )

        // If the cache is still null after the blocking call, no policy arrived, so the stored
        // error is emitted instead.
        return when(policyCache) {
            null -> n.error(error.element)
            else -> n.just(policyCache)
        }
    }

    fun sendOptInChoice(
        consented: Boolean,
        advertiserId: String,
        countryCode: String?,
        isInGdpr: Boolean,
        listener: NetworkListener<OptChoiceResult>
    ) {
        // The send blocks inside sendObservableOptInChoice, hence the separate Thread below.
        listener.onUpdate(NetworkResource.Loading())

        Thread {
            sendObservableOptInChoice(consented, advertiserId, countryCode, isInGdpr)
                .observeOn(schedulerProvider.main())
                .subscribe(
                    OptChoiceSuccessConsumer(listener),
                    OptChoiceErrorConsumer(listener)
                )
        }.start()
    }

    fun sendObservableOptInChoice(
        consented: Boolean,
        advertiserId: String,
        countryCode: String?,
        isInGdpr: Boolean
    ): n<OptChoiceResult> {

        val consentType = if (consented) ConsentType.CONSENTED else ConsentType.NON_CONSENT

        // Replaced by the blocking request below with either the result or its error
        val observable = Ref.ObjectRef<n<OptChoiceResult>>().apply {
            // This placeholder is returned only if neither consumer below writes a value.
            element = n.just(OptChoiceResult(false, Throwable("Unknown error. You shouldn't see this")))
        }


        // The advertising id, consent type, country code and GDPR flag are encrypted into the body
        // before the POST. Whichever consumer runs replaces the placeholder.
        optantsApi
            .sendOptInChoice(encoderHelper
                .getEncryptedGdprEventBody(advertiserId, consentType, countryCode, isInGdpr))
            .blockingSubscribe(
                OptChoiceResponseConsumer(
                    this,
                    consentType,
                    countryCode,
                    isInGdpr,
                    observable
                ),
                io.reactivex.c.f<Throwable> { throwable ->
                    observable.element = n.error(throwable)
                }
            )

        return observable.element
    }

    /**
     * The set and its timestamp are written in one edit. apply() writes asynchronously.
     */
    fun saveCountrySet(countriesSet: Set<String>, savedAt: Long) {
        sharedPreferences
            .edit()
            .putStringSet("key:eu_countries", countriesSet)
            .putLong("key:last_saved", savedAt)
            .apply()
    }

    fun convertJsonToTree(jsonResponse: com.google.gson.n): g<*, *> {
        val jsonCountryCodes: l = jsonResponse as l

        return gson.a(jsonCountryCodes, g::class.java)
    }

    /**
     * A missing timestamp (the default 0) always forces a refresh. For example, if
     * daysRefreshEUCountries is 7, the limit is 604,800,000 ms, and a set saved 8 days ago is
     * refreshed.
     */
    fun shouldRefreshEuCountrySet(): Boolean {
        val mainConfig = mainConfigProvider.mainConfig

        val epochTimeLastSaved =
            sharedPreferences.getLong("key:last_saved", 0L)
        if (epochTimeLastSaved == 0L) return true

        val timeSincePreviousFetch = Date().time - epochTimeLastSaved
        val maxTimeWithoutRefresh =
            TimeUnit.DAYS.toMillis(mainConfig.android.daysRefreshEUCountries)

        // The comparison is strict, so an age exactly equal to the limit does not yet trigger a
        // refresh.
        return timeSincePreviousFetch > maxTimeWithoutRefresh
    }

}
