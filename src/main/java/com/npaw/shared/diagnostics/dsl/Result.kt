/*
 * Outcome type whose plus returns the higher-priority operand, keeping the left one on ties.
 */
package com.npaw.shared.diagnostics.dsl

sealed class Result(val priority: Int) {
    operator fun plus(value: Result): Result =
        if (priority >= value.priority) this else value
}
