package com.npaw.balancer.utils.extensions

import com.npaw.balancer.providers.Provider

/**
 * Ensures that all providers in the list are unbanned in edge cases where all other
 * recovery mechanisms have failed, preventing a permanent state of complete provider inaccessibility.
 *
 * Guards:
 *  - All providers in the list must be banned
 *  - A mass-unban must not have occurred recently (cooldown window), unless [noProbing] is true
 */
internal fun List<Provider>.unbanAllIfAllBanned(noProbing: Boolean = false) {
    // An empty list passes all(), so it enters this branch with nothing to unban but still marks
    // an unban.
    if (
        all(Provider::isBanned) &&
        (UnbanStateManager.canUnban() || noProbing)
    ) {
        Log.getBalancer()
            .debug("All providers banned, unbanning all providers")
        forEach { it.isBanned = false }
        // The unban is recorded even when noProbing skipped the cooldown check.
        UnbanStateManager.markUnbanPerformed()
    }
}

/**
 * Called when a probe successfully finds a working provider.
 * Resets the mass-unban cooldown so that if a future all-banned state occurs again,
 * the safety net will be available for that recovery scenario.
 */
internal fun onProbeSuccess() {
    // Skips the reset when unbanning is already allowed.
    if (!UnbanStateManager.canUnban()) {
        Log.getBalancer()
            .debug("Probe succeeded, resetting mass-unban state")
        UnbanStateManager.reset()
    }
}
