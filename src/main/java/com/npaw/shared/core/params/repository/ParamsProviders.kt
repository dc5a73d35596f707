/*
 * Supplies the service objects that the params repository scans for parameter getters.
 */
package com.npaw.shared.core.params.repository

interface ParamsProviders {
    val providers: List<Any>
}
