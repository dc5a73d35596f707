package com.npaw.shared.core.sessions

import com.npaw.shared.core.nqs.Config
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Represents a session in the tracking lifecycle.
 * A session with a root session shares the root's config.
 *
 * Supports hierarchical session management where child sessions mirror parent state.
 */
abstract class Session(config: Config, protected val rootSession: Session?) {

    /**
     * Observes state changes. Called with (oldState, newState).
     */
    private val listeners = mutableListOf<(oldState: State, newState: State) -> Unit>()

    /**
     * Registered child sessions that propagate state from this session.
     */
    private val childSessions = mutableListOf<Session>()

    /**
     * Reentrant because setCurrentState holds it while calling propagateStateToChildren, which
     * locks it again.
     */
    private val lock = ReentrantLock()

    /**
     * Current state of the session.
     */
    private var currentState: State = State.INIT

    private var ownConfig: Config = config

    open var config: Config
        get() = rootSession?.config ?: ownConfig
        protected set(value) { ownConfig = value }

    init {
        // This calls onParentStateChanged on this object during base construction, before subclass
        // fields are initialized, so overrides run with them unset.
        rootSession?.addChildSession(this)
    }

    /**
     * Adds a state change listener.
     */
    fun addStateListener(listener: (oldState: State, newState: State) -> Unit) {
        lock.withLock { listeners.add(listener) }
    }

    /**
     * Removes a state change listener.
     */
    fun removeStateListener(listener: (oldState: State, newState: State) -> Unit) {
        lock.withLock { listeners.remove(listener) }
    }

    /**
     * Adds a child session that receives state updates from this session.
     */
    fun addChildSession(child: Session) {
        lock.withLock {
            childSessions.add(child)
            // Propagate current state to new child
            propagateStateToChildren(getState())
        }
    }

    /**
     * Removes a child session from receiving state updates.
     */
    fun removeChildSession(child: Session) {
        lock.withLock {
            childSessions.remove(child)
        }
    }

    /**
     * Returns all registered child sessions.
     */
    fun getChildSessions(): List<Session> = lock.withLock {
        childSessions.toList()
    }

    /**
     * Returns true if all child sessions have completed (STOPPED or EXPIRED).
     */
    fun areAllChildrenDone(): Boolean = lock.withLock {
        // True when there are no children.
        childSessions.all {
            val childState = it.getState()
            childState == State.STOPPED || childState == State.EXPIRED
        }
    }

    /**
     * Propagates state to all child sessions.
     */
    private fun propagateStateToChildren(newState: State) {
        lock.withLock {
            // Create a copy to avoid concurrent modification
            val childrenCopy = childSessions.toList()
            childrenCopy.forEach { child ->
                child.onParentStateChanged(newState)
            }
        }
    }

    /**
     * Called when parent session's state changes.
     * Child sessions should handle this to sync their state.
     */
    protected open fun onParentStateChanged(newState: State) {
        // Base implementation: just update our state to match parent
        // Don't override if we're already in a terminal state
        val currentOwnState = getCurrentState()
        if (currentOwnState == State.EXPIRED || currentOwnState == State.STOPPED) {
            return
        }

        // Propagate the parent's state change
        // READY only moves a session out of INIT; EXPIRED, STOPPED and WILL_STOP always apply
        if (newState == State.READY && currentOwnState == State.INIT) {
            updateState(State.READY)
        } else if (newState == State.EXPIRED || newState == State.STOPPED || newState == State.WILL_STOP) {
            updateState(newState)
        }
    }

    /**
     * Gets the current state. Open so subclasses can override it.
     */
    protected open fun getCurrentState(): State = currentState

    /**
     * Sets the current state. Open so subclasses can override it.
     */
    protected open fun setCurrentState(value: State) {
        val oldState = getCurrentState()
        // The state is assigned outside the lock, and listeners run after it is set.
        currentState = value
        // Notify all listeners and propagate to children. The listeners are copied, so that one
        // can add or remove a listener when it is notified.
        lock.withLock {
            listeners.toList().forEach { listener ->
                listener(oldState, value)
            }
            // Children receive the terminal state before disposed clears the links.
            propagateStateToChildren(value)
        }

        // A terminal state drops all listeners and children and detaches from the root, so
        // later changes reach nobody. This runs with the lock released, as disposed takes the
        // root's lock.
        if (value == State.EXPIRED || value == State.STOPPED) {
            disposed()
        }
    }

    /**
     * The token of this session's config, or an empty string if there is none.
     */
    open fun getValue(): String = config.token ?: ""

    /**
     * Returns the root session's value, or this session's own value when there is no root.
     */
    open fun getRoot(): String = rootSession?.getRoot() ?: getValue()

    /**
     * Initializes the session.
     */
    open fun init() {
        // Forwarded up the chain, so every ancestor up to the root handles it too.
        rootSession?.init()
    }

    /**
     * Returns true if this session is currently active.
     */
    open fun isActive(): Boolean =
        (getState() == State.READY || getState() == State.WILL_STOP) &&
                (rootSession?.isActive() != false)

    /**
     * Returns true if this session has expired.
     */
    open fun isExpired(): Boolean =
        getState() == State.EXPIRED || rootSession?.isExpired() == true

    /**
     * Returns the current state of this session.
     */
    open fun getState(): State = getCurrentState()

    /**
     * Called when a request is sent.
     */
    open fun onRequestSent() {
        rootSession?.onRequestSent()
    }

    /**
     * Updates the session state and notifies all listeners.
     * Also propagates state changes to child sessions.
     */
    fun updateState(newState: State) {
        val oldState = getCurrentState()
        // Setting the same state again notifies no listener or child.
        if (oldState == newState) return

        setCurrentState(newState)
    }

    /**
     * Cleans up resources. Should be called when session is destroyed.
     */
    fun disposed() {
        lock.withLock {
            listeners.clear()
            childSessions.clear()
        }
        // Takes the root's lock once this session's lock is released, so a root that holds its
        // lock while it updates this child cannot deadlock with it.
        rootSession?.removeChildSession(this)
    }

    /**
     * Represents the lifecycle state of a session.
     */
    sealed class State {
        object INIT : State()
        object READY : State()
        object EXPIRED : State()
        object WILL_STOP : State()
        object STOPPED : State()
    }
}
