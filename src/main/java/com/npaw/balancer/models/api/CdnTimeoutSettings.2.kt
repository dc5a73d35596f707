package com.npaw.balancer.models.api

/**
 * 10 * 1000 gives 10,000.
 */
const val DEFAULT_TIMEOUT_CONNECT = 10 * 1000

const val DEFAULT_TIMEOUT_READ = 5 * 1000

/**
 * The L suffix makes this a Long.
 */
const val DEFAULT_DECISION_CALL_WAIT_TIME = 30 * 1000L
