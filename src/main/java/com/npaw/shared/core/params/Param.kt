package com.npaw.shared.core.params

/**
 * Marks a function or property getter that provides the request param [key]; among providers of
 * the same key the highest [priority] is asked first.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class Param(val key: String, val priority: Int)
