/*
 * The remote config: ConfigInstance loads the config the endpoint resource names for an app code
 * from the content server stand-in, and an app code with no config reports a config error.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import com.sollario.configlib.ConfigInstance
import com.sollario.configlib.IConfigCallback
import com.sollario.configlib.model.ConfigModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigLibTest {
    /**
     * Keeps whichever callback arrives, and prefixes the error so a config error can be told from
     * a network error.
     */
    private class Result : IConfigCallback {
        var config: ConfigModel? = null
        var error: String? = null
        override fun onConfigFinished(configModel: ConfigModel?) { config = configModel }
        override fun onConfigError(errorMessage: String?) { error = "config: $errorMessage" }
        override fun onNetworkConnectionError(errorMessage: String?) { error = "network: $errorMessage" }
    }

    /**
     * Starts the server and a new reader, then fills the {{{APP_CODE}}} placeholder of the
     * endpoint resource; for example, "dailylocalnews" names that app's config.
     */
    private fun load(appCode: String): Result {
        stubs.ContentServer.start()
        val manager = startReader()
        val url = manager.applicationContext.getString(R.string.ps_urls_endpoint_config).replace("{{{APP_CODE}}}", appCode)
        val result = Result()
        ConfigInstance().load(url, "", null, result)
        // Waits for either outcome, since a failure sets only error and leaves config null.
        await { result.config != null || result.error != null }
        return result
    }

    @Test
    fun loadsTheAppCodesConfig() {
        val result = load("dailylocalnews")
        assertNull(result.error)
        // The first item is a kiosk of 30 editions with two entries, the first a replica.
        val item = result.config!!.items!!.first()
        assertEquals("kiosk", item.type)
        assertEquals(30, item.numberOfEditions)
        assertEquals(listOf("Daily Local News", "Weekend Local"), item.entries!!.map { it!!.title })
        assertEquals("replica", item.entries!![0]!!.type)
    }

    @Test
    fun unknownAppCodeReportsAConfigError() {
        val result = load("no-such-app")
        assertNull(result.config)
        // A 404 arrives through onConfigError, not the network callback, so the prefix is
        // "config".
        assertEquals("config: config request failed with status 404", result.error)
    }
}
