/*
 * Adds the API id and a language code as query parameters to every request sent by RestManager's
 * adapter.
 */
package com.norberex.dlttr.rest

import retrofit.RequestInterceptor
import java.util.Locale
import java.util.TreeMap

public class DlttrInterceptor : RequestInterceptor {
    override fun intercept(request: RequestInterceptor.RequestFacade?) {
        getConstantParams().entries.forEach { request?.addEncodedQueryParam(it.key, it.value) }
    }

    private fun getConstantParams(): TreeMap<String, String> {

        val result = TreeMap<String, String>()
        result.put(NetworkConstants.API_ID_KEY, NetworkConstants.API_ID_VALUE)

        val language = Locale.getDefault().language

        // Only a Russian default locale gives ru; any other, e.g. de, is sent as en.
        when(language) {
            "ru" -> result.put(NetworkConstants.LANG_KEY, "ru")
            else -> result.put(NetworkConstants.LANG_KEY, "en")
        }

        return result

    }

}
