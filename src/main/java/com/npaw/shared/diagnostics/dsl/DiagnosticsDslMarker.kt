/*
 * DSL marker that stops nested diagnostics scopes from implicitly using outer receivers' members.
 */
package com.npaw.shared.diagnostics.dsl

@DslMarker
internal annotation class DiagnosticsDslMarker
