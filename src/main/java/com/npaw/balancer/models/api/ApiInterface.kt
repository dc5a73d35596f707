/*
 * Retrofit service with four suspend GET calls under an account path: two fetch a decision and two
 * fetch a signed URL. Each has an overload that adds a profile name segment. Every call sends a
 * resource query defaulting to "/" plus caller-supplied extra query parameters, and each returns a
 * nullable Settings body.
 */
package com.npaw.balancer.models.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface ApiInterface {
    /**
     * accountCode fills the first path segment, and the profile overloads insert profileName
     * between it and the endpoint name.
     */
    @GET("{accountCode}/decision")
    suspend fun getCdnList(
        @Path("accountCode") accountCode: String,
        @Query("resource") resource: String = "/",
        @QueryMap options: Map<String, String?>
    ): Settings?

    @GET("{accountCode}/{profileName}/decision")
    suspend fun getCdnList(
        @Path("accountCode") accountCode: String,
        @Path("profileName") profileName: String,
        @Query("resource") resource: String = "/",
        @QueryMap options: Map<String, String?>
    ): Settings?

    @GET("{accountCode}/signUrl")
    suspend fun getSignedUrl(
        @Path("accountCode") accountCode: String,
        @Query("resource") resource: String = "/",
        @QueryMap options: Map<String, String?>
    ): Settings?

    @GET("{accountCode}/{profileName}/signUrl")
    suspend fun getSignedUrl(
        @Path("accountCode") accountCode: String,
        @Path("profileName") profileName: String,
        @Query("resource") resource: String = "/",
        @QueryMap options: Map<String, String?>
    ): Settings?
}
