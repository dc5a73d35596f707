package com.npaw.shared.core.params.repository

/**
 * Repository for managing and retrieving parameter providers.
 */
interface ParamsRepository {
    fun refreshProviders()
    fun destroy()
    /**
     * Values in extraParams replace provider values with the same key.
     */
    fun getParams(params: List<String>, extraParams: Map<String, String>): Map<String, String>
    fun getParam(param: String): Any?
}
