/*
 * Warning result with priority 1, outranking Pass but yielding to Fail.
 */
package com.npaw.shared.diagnostics.dsl

class Warn(val description: String = "") : Result(1)
