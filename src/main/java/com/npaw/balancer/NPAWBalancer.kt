/*
 * Requires implementers to expose a Balancer through one read-only property.
 */
package com.npaw.balancer

interface NPAWBalancer {
    val balancer: Balancer
}
