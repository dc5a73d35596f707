/*
 * Holds API-call statistics for a ping, using the JSON names set by @Json. fromApi copies five
 * values from BalancerStats.ApiStats and returns null when all of them are null.
 */
package com.npaw.balancer.analytics.ping

import com.npaw.balancer.models.stats.BalancerStats
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiPing(
    @Json(name = "api_errors")
    val apiCallErrors: Int?,
    @Json(name = "api_responses")
    val apiCallResponses: Int?,
    @Json(name = "avg_api_response_time")
    val avgApiCallResponseTime: Long?,
    @Json(name = "min_api_response_time")
    val minApiCallResponseTime: Long?,
    @Json(name = "max_api_response_time")
    val maxApiCallResponseTime: Long?
) {
    companion object Factory {
        fun fromApi(apiStats: BalancerStats.ApiStats): ApiPing? {
            // Destructuring is positional, so the first five components of ApiStats fill these
            // names in declaration order.
            val (apiCallErrors, apiCallResponses, avgApiCallResponseTime, minApiCallResponseTime, maxApiCallResponseTime) = apiStats

            // Example: if all five are null, no ApiPing is built; if only apiCallErrors is 2, the
            // result carries 2 and four nulls.
            return if (
                listOf(apiCallErrors, apiCallResponses, avgApiCallResponseTime, minApiCallResponseTime, maxApiCallResponseTime).all { it == null }
            ) {
                null
            } else {
                apiStats.run {
                    ApiPing(
                        apiCallErrors,
                        apiCallResponses,
                        avgApiCallResponseTime,
                        minApiCallResponseTime,
                        maxApiCallResponseTime
                    )
                }
            }
        }
    }
}
