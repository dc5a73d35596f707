/*
 * Failing result with the highest priority, 2, so it dominates combinations.
 */
package com.npaw.shared.diagnostics.dsl

class Fail(val description: String = "") : Result(2)
