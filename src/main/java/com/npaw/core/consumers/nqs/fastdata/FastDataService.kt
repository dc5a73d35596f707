package com.npaw.core.consumers.nqs.fastdata

import com.npaw.shared.core.nqs.Config

/**
 * Supplies a fallback FastData config and fetches the current one asynchronously.
 */
interface FastDataService {
    val defaultFastDataConfig: Config

    suspend fun requestConfig(): Config?
}
