/*
 * Decides whether an OkHttp response was a cache hit or miss by testing response headers. Cache
 * holds optional hit and miss matchers. Each matcher reads one header and checks it against a list
 * of exact values or against a regular expression. The factory at the bottom lets Moshi choose the
 * matcher subtype from a "type" field.
 */
package com.npaw.balancer.models.api.cdn

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import okhttp3.Response

@JsonClass(generateAdapter = true)
data class Parser(val cache: Cache) {

    @JsonClass(generateAdapter = true)
    class Cache(
        @Json(name = "hit") val hitMatcher: StringMatcher?,
        @Json(name = "miss") val missMatcher: StringMatcher?
    ) {

        enum class Status {

            HIT,
            MISS,
            UNKNOWN;
        }

        /**
         * A definite match wins, and hit is checked before miss. A missing matcher is inferred
         * from the other one: if there is only a miss matcher and it returns false, the result is
         * HIT. Two matchers that both return false give UNKNOWN.
         */
        fun status(response: Response): Status {
            val isHit = hitMatcher?.matches(response)
            val isMiss = missMatcher?.matches(response)

            val hit = isHit == true
            val miss = isMiss == true
            val implicitHit = isHit == null && isMiss == false
            val implicitMiss = isMiss == null && isHit == false

            return when {
                hit || implicitHit -> Status.HIT
                miss || implicitMiss -> Status.MISS
                else -> Status.UNKNOWN
            }
        }
    }

    @JsonClass(generateAdapter = true)
    data class ListMatcher(
        val header: String,
        val pattern: List<String>
    ) : StringMatcher() {

        override fun matches(response: Response): Boolean {
            // Compares the whole header value exactly against each listed string. An absent header
            // counts as no match.
            return pattern.contains(response.header(header) ?: return false)
        }
    }

    @JsonClass(generateAdapter = true)
    data class RegexMatcher(
        val header: String,
        val pattern: String
    ) : StringMatcher() {

        /**
         * The regex is compiled once, when the object is built, so an invalid pattern throws at
         * construction. Transient keeps it out of serialization.
         */
        @Transient
        private val regex = Regex(pattern)

        override fun matches(response: Response): Boolean {
            return regex.containsMatchIn(response.header(header) ?: return false)
        }
    }

    sealed class StringMatcher {

        abstract fun matches(response: Response): Boolean
    }
}

/**
 * An unknown type label decodes to null instead of throwing.
 */
internal val parserStringMatcherJsonAdapterFactory: PolymorphicJsonAdapterFactory<Parser.StringMatcher> =
    PolymorphicJsonAdapterFactory.of(Parser.StringMatcher::class.java, "type")
        .withSubtype(Parser.ListMatcher::class.java, "list")
        .withSubtype(Parser.RegexMatcher::class.java, "regex")
        .withDefaultValue(null)
