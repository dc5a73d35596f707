@file:JvmName("ParserKt")

package com.npaw.balancer.models.api.cdn

import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

/**
 * The "type" field picks the subtype. An unrecognised label decodes to a null matcher, which Cache
 * treats as not configured.
 */
internal val parserStringMatcherJsonAdapterFactory: PolymorphicJsonAdapterFactory<Parser.StringMatcher> =
    PolymorphicJsonAdapterFactory.of(Parser.StringMatcher::class.java, "type")
        .withSubtype(Parser.ListMatcher::class.java, "list")
        .withSubtype(Parser.RegexMatcher::class.java, "regex")
        .withDefaultValue(null)
