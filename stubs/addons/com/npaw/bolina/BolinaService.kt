// Stand-in for the transport add-on's BolinaService, which is not served: a plain pass-through,
// so requests that the add-on would carry go over ordinary HTTP.
package com.npaw.bolina

import android.content.Context
import okhttp3.HttpUrl
import okhttp3.Request

object BolinaService {

    class Proxy private constructor() {
        var config: String? = null
            private set

        fun updateConfig(config: String?) {
            this.config = config
        }

        /**
         * The builder, pointed at [url].
         */
        fun requestBuilder(builder: Request.Builder, url: HttpUrl): Request.Builder? = builder.url(url)

        fun destroy() {
            config = null
        }

        companion object {
            @JvmStatic
            fun createOrNull(context: Context, accountCode: String, uuid: String?): Proxy? = Proxy()
        }
    }
}
