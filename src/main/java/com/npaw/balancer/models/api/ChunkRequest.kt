/*
 * Pairs an OkHttp request with the time it was wrapped.
 */
package com.npaw.balancer.models.api

import okhttp3.Request

data class ChunkRequest(
    val request: Request
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it.
     */
    val timestamp = System.currentTimeMillis()
}
