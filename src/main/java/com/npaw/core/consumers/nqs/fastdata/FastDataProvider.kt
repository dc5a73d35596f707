/*
 * Lets a caller supply a ready NQS config; a null value supplies none.
 */
package com.npaw.core.consumers.nqs.fastdata

import com.npaw.shared.core.nqs.Config

/**
 * Hands FastDataServiceImpl a config from outside, which then takes the place of the fetched one.
 */
interface FastDataProvider {
    val fastDataConfig: Config?
}
