package com.npaw.core.util.thread

import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicLong

/**
 * Implementation of a [ThreadFactory]
 * Its behavior is determined by a [Builder] instance.
 */
class BasicThreadFactory private constructor(builder: Builder) : ThreadFactory {

    /**
     * Counts only named threads, so with pattern "worker-%d" the first three are worker-1,
     * worker-2, worker-3.
     */
    private val threadCounter = AtomicLong(0)
    private val wrappedFactory: ThreadFactory = Executors.defaultThreadFactory()

    /**
     * Settings are copied here at construction, so the reset in build() leaves this factory
     * unchanged.
     */
    private val namingPattern: String? = builder.namingPattern

    private val priority: Int? = builder.priority

    private val daemon: Boolean? = builder.daemon

    private val uncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = builder.exceptionHandler

    /**
     * A null setting leaves the value given by the default factory.
     */
    private fun initializeThread(thread: Thread) {
        namingPattern?.let {
            val number = threadCounter.incrementAndGet()
            // The pattern must hold one integer conversion, or format throws when the thread is
            // created.
            thread.name = String.format(namingPattern, number)
        }

        uncaughtExceptionHandler?.let { thread.uncaughtExceptionHandler = it }

        priority?.let { thread.priority = it }

        daemon?.let { thread.isDaemon = it }
    }

    /**
     * The default factory creates the thread first; these settings then override its defaults.
     */
    override fun newThread(runnable: Runnable): Thread =
        wrappedFactory.newThread(runnable).also { initializeThread(it) }

    /** Builder class */
    class Builder {
        /** Holds a naming pattern for newly created threads */
        var namingPattern: String? = null
            /**
             * The private setter means only the chaining methods below can change this value.
             */
            private set

        /** Holds a priority for newly created threads */
        var priority: Int? = null
            private set

        /** Holds a daemon flag for newly created threads */
        var daemon: Boolean? = null
            private set

        /** Holds a handler for newly created threads */
        var exceptionHandler: Thread.UncaughtExceptionHandler? = null
            private set

        /**
         * Sets the naming pattern for newly created threads. This pattern will be used to generate names for the
         * threads created by the current [ThreadFactory]. It must contain a placeholder (<code>%d</code>)
         * for integer conversion.
         *
         * @param pattern The naming pattern for newly created threads.
         * @return This builder for chaining calls.
         */
        fun namingPattern(pattern: String?): Builder = apply { namingPattern = pattern }

        /**
         * Sets the daemon flag for threads created by the [ThreadFactory] created by this builder. With
         * this information all daemon status of created threads can be set explicitly.
         *
         * @param daemon the daemon flag for newly created threads.
         * @return this builder for chaining calls.
         * @see [Thread.setDaemon]
         */
        fun daemon(daemon: Boolean): Builder = apply { this.daemon = daemon }

        /**
         * Sets the priority for threads created by the [ThreadFactory] created by this builder. With
         * this information all priorities of created threads can be set explicitly.
         *
         * @param priority the priority for newly created threads.
         * @return this builder for chaining calls.
         * @see [Thread.setPriority]
         */
        fun priority(priority: Int): Builder = apply { this.priority = priority }

        /**
         * Sets the uncaught exception handler for threads created by the [ThreadFactory] created by this
         * builder. With this information all handlers of created threads can be set explicitly.
         *
         * @param handler the handler for newly created threads.
         * @return this builder for chaining calls.
         * @see [Thread.setUncaughtExceptionHandler]
         */
        fun uncaughtExceptionHandler(handler: Thread.UncaughtExceptionHandler?): Builder =
            apply { exceptionHandler = handler }

        /** Resets this builder. */
        fun reset() {
            // Clearing every field lets one builder produce several factories without earlier
            // settings carrying over.
            exceptionHandler = null
            namingPattern = null
            priority = null
            daemon = null
        }

        /** Creates new [BasicThreadFactory] with the given parameters */
        fun build(): BasicThreadFactory = BasicThreadFactory(this).also { reset() }
    }
}
