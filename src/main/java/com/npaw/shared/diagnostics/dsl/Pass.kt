/*
 * Passing result with priority 0, so combining with anything else keeps the other.
 */
package com.npaw.shared.diagnostics.dsl

class Pass(val description: String = "") : Result(0)
