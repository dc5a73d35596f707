/*
 * Names the three causes a failed segment request is counted under.
 */
package com.npaw.balancer.models.stats

/**
 * Why a request failed: it timed out, answered an error, or the segment was absent.
 */
enum class FailedRequestType {
    TIMEOUT,
    ERROR,
    ABSENT
}
