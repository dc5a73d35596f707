/*
 * Classifies how one CDN request ended: success, or the cause of its failure.
 */
package com.npaw.balancer.models.stats

/**
 * How a request to a CDN ended.
 */
enum class CdnRequestStatus {
    SUCESS,
    FAILED_DUE_TO_QUALITY,
    FAILED_DUE_TO_ERROR,
    FAILED_DUE_TO_CONNECTIVITY
}
