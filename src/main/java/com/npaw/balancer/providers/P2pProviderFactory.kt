/*
 * Keeps one P2P peer network alive per manifest and hands out P2P providers for HTTP calls.
 * onManifestApiSettings must run first: it keeps or rebuilds the PeersManager and P2pManager pair,
 * and joins the manifest URL when P2P is enabled. getAndBindProviders then caches one provider per
 * P2P settings value and records which provider serves each call, for the later lookups and
 * unbinding. A missing P2P library is logged rather than thrown.
 */
package com.npaw.balancer.providers

import android.content.Context
import com.google.gson.JsonObject
import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.models.api.P2pInfo
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.providers.p2p.PeersManager
import com.npaw.balancer.stats.StatsCollector
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.p2p.P2PEventListener
import com.npaw.p2p.P2pManager
import com.npaw.p2p.utils.P2pOptions
import com.npaw.shared.core.NpawCore
import com.npaw.shared.extensions.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import okhttp3.Call

class P2pProviderFactory(
    private val accountCode: String,
    private val options: BalancerOptions,
    private val context: Context,
    private val statsCollector: StatsCollector,
    private val coreAnalytics: NpawCore,
) : ProviderFactory {

    /**
     * Keyed by P2P settings equality, so calls with equal settings share one provider; entries
     * here are replaced but never removed.
     */
    private val providersBySettings: ConcurrentMap<P2pInfo, P2pProvider> = ConcurrentHashMap()
    /**
     * Filled by getAndBindProviders and cleared per call by getAndUnbindProviders.
     */
    private val providersByCall: ConcurrentMap<Call, P2pProvider> = ConcurrentHashMap()
    private var peersManager: PeersManager? = null
    private var p2pManager: P2pManager? = null
    /**
     * Lets a repeated manifest with unchanged settings skip rejoining.
     */
    private var joinedResource: String? = null


    /**
     * Tears down the old pair before new ones are built; the fields still point at the old objects
     * until reassigned.
     */
    private fun reset() {
        peersManager?.shutdown()
        p2pManager?.destroy()
    }

    /**
     * A null resource leaves joinedResource unchanged.
     */
    private fun join(currentResource: String?) {
        currentResource ?: return
        p2pManager?.start()
        p2pManager?.join(currentResource)
        joinedResource = currentResource
    }

    override fun onManifestApiSettings(manifestSettings: Settings, manifestUrl: String) {
        try {
            val p2p = manifestSettings.p2p

            val newOptions = P2pOptions().apply {
                accountCode = this@P2pProviderFactory.accountCode
                options.videoId?.let { videoId = it }

                p2p?.peerRequestsPerAnnounce?.let {
                    offersPerAnnounce = it
                }
                p2p?.trackerAnnounce?.takeIf { it.isNotBlank() }?.let {
                    trackerUrl = it
                }
            }

            // Equality of the P2P settings and the options decides reuse. Returning here also
            // skips the join below, unless the manifest is a new one.
            if (p2pManager != null && peersManager?.p2pSettings == p2p && p2pManager?.options == newOptions) {
                // Just keep peer manager
                if (manifestUrl == joinedResource) return
            } else {
                // New settings or options replace both managers, so cached providers tied to the
                // old PeersManager go stale and getAndBindProviders rebuilds them.
                reset()

                statsCollector.profileName = options.profileName

                val manager = PeersManager(statsCollector).also {
                    it.setSettings(p2p)
                }
                peersManager = manager

                // Discovery and offer events go only to the stats collector.
                p2pManager = P2pManager(context, manager, newOptions).also {
                    it.setDiscoveryEventListener(object : P2PEventListener {
                        override fun onDiscoveryEnded(discoveryTime: Long?) {
                            statsCollector.onDiscovery(discoveryTime)
                        }

                        override fun onOffer(json: JsonObject?, interval: Int) {
                            statsCollector.onOffer(json, interval)
                        }
                    })
                }
            }

            // With P2P disabled the managers are still built but no resource is joined.
            if (p2p != null && p2p.enabled) {
                join(manifestUrl)
            }
        } catch (e: NoClassDefFoundError) {
            if (manifestSettings.p2p?.enabled == true) {
                Log.balancer.warn("Cannot use P2P: Missing P2P addon dependency")
            } else {
                Log.balancer.debug("Ignoring P2P setup because of missing P2P addon dependency")
            }
        }
    }

    override fun getAndBindProviders(settings: Settings, call: Call): List<P2pProvider> {
        // Before any manifest settings arrive there is no peers manager, so no provider is
        // offered.
        val peersManager = this.peersManager ?: return emptyList()

        val p2pSettings = settings.p2p ?: return emptyList()

        if (!p2pSettings.enabled) {
            return emptyList()
        }

        var provider = providersBySettings[p2pSettings]
        if (provider == null) {
            val newP2pProvider = P2pProvider(options, settings, peersManager, coreAnalytics)
            // putIfAbsent keeps whichever provider another thread stored first, so racing calls
            // share one instance.
            provider = providersBySettings.putIfAbsent(p2pSettings, newP2pProvider) ?: newP2pProvider
        }

        // After a manager swap, a provider bound to the old PeersManager is replaced so the call
        // gets one on the current manager.
        if (!provider.isSamePeersManager(peersManager)) {
            provider = P2pProvider(options, settings, peersManager, coreAnalytics)
            providersBySettings[p2pSettings] = provider
        }

        providersByCall[call] = provider

        return listOf(provider)
    }

    override fun getProviders(settings: Settings): List<P2pProvider> {
        val p2pSettings = settings.p2p ?: return emptyList()

        val provider = providersBySettings[p2pSettings] ?: return emptyList()
        return listOf(provider)
    }

    override fun getProviders(call: Call): List<P2pProvider> {
        val provider = providersByCall[call] ?: return emptyList()
        return listOf(provider)
    }

    /**
     * The provider stays cached by settings; only the call binding is dropped.
     */
    override fun getAndUnbindProviders(call: Call): List<P2pProvider> {
        val provider = providersByCall.remove(call) ?: return emptyList()
        return listOf(provider)
    }

    override fun destroy() {
        peersManager?.shutdown()
        p2pManager?.destroy()
    }
}
