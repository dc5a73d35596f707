/*
 * Lists the HTTP methods an event push may use.
 */
package com.npaw.shared.core

enum class HttpMethod {
    GET,
    POST
}
