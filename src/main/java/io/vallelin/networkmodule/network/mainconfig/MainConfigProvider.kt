/*
 * Exposes the main configuration, read through MainConfigFetch with the held context on every
 * access of mainConfig.
 */
package io.vallelin.networkmodule.network.mainconfig

import android.content.Context
import io.vallelin.common.config.MainConfig
import io.vallelin.common.utils.MainConfigFetch

class MainConfigProvider(
    val context: Context
) {

    val mainConfig: MainConfig
        get() = MainConfigFetch.getConfig(context)

}
