/*
 * Maps each parameter key to the annotated methods that supply it, found by scanning every object
 * from ParamsProviders for the Param annotation. refreshProviders builds this map under the
 * instance lock and then swaps it in, with each key's list sorted highest priority first; the
 * constructor runs it once. getParams and getParam read the map without the lock, call providers
 * reflectively and keep the first non-null result. After destroy the map is empty and refreshes do
 * nothing.
 */
package com.npaw.shared.core.params.repository

import com.npaw.shared.core.params.Param
import com.npaw.shared.core.params.Provider
import com.npaw.shared.extensions.Log
import com.npaw.shared.extensions.Logger
import com.npaw.shared.utils.StringUtils
import java.lang.reflect.Method
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

class ParamsRepositoryImpl(
    private val paramsProviders: ParamsProviders,
    private val logger: Logger = Log.core,
    private val stringUtils: StringUtils
)  : ParamsRepository {

    /**
     * Replaced whole by refreshProviders and destroy, never edited in place.
     */
    private var providerParamsMap: Map<String, List<Provider>> = mutableMapOf()
    private var providers: List<Any> = mutableListOf()
    private val destroyed = AtomicBoolean(false)

    init {
        // Runs after the field initializers above, which are declared first, so they cannot
        // overwrite the map built here.
        initProviders()
    }

    private fun initProviders() {
        refreshProviders()
    }

    private fun registerProvider(
        service: Any,
        paramMap: MutableMap<String, MutableList<Provider>>
    ) {
        getAllMethods(service.javaClass).forEach { method ->
            val param = findParamAnnotation(method)
            if (param != null) {
                paramMap.getOrPut(param.key) { mutableListOf() }
                    .add(Provider(param, method, service))
            }
        }
    }

    /**
     * Stops before Any (java.lang.Object), so its methods are never scanned; interface default
     * methods are not collected.
     */
    private fun getAllMethods(cls: Class<*>): List<Method> {
        val result = cls.declaredMethods.toMutableList()
        var current: Class<*>? = cls.superclass
        while (current != null && current != Any::class.java) {
            try {
                result.addAll(current.declaredMethods)
            } catch (_: SecurityException) {
                // Access to the declared methods was denied:
                // return the methods collected up to here
                break
            }
            current = current.superclass
        }
        return result
    }

    /**
     * Checks the method itself, then the same public signature in the direct superclass and its
     * ancestors, then each direct interface in order; the first match wins, else null.
     */
    private fun findParamAnnotation(method: Method): Param? {

        // 1. Direct method
        method.getAnnotation(Param::class.java)?.let { return it }

        // 2. Superclass method
        val superclass = method.declaringClass.superclass
        if (superclass != null && superclass != Any::class.java) {
            try {
                val superMethod = superclass.getMethod(
                    method.name,
                    *method.parameterTypes
                )

                superMethod.getAnnotation(Param::class.java)?.let { return it }

            } catch (_: NoSuchMethodException) {
                // continue to interfaces
            }
        }

        // 3. Interfaces methods
        for (iface in method.declaringClass.interfaces) {
            try {
                val ifaceMethod = iface.getMethod(
                    method.name,
                    *method.parameterTypes
                )

                ifaceMethod.getAnnotation(Param::class.java)?.let { return it }

            } catch (_: NoSuchMethodException) {
                // continue with next interface
            }
        }

        return null
    }

    @Synchronized
    override fun refreshProviders() {
        // Refused after destroy, since refilling the map would undo it.
        if (destroyed.get()) return

        // Built locally and assigned at the end, so readers never see a half-filled map.
        val newParamMap: MutableMap<String, MutableList<Provider>> = mutableMapOf()
        val newProviders: MutableList<Any> = mutableListOf()

        newProviders.addAll(paramsProviders.providers)

        newProviders.forEach { service ->
            registerProvider(service, newParamMap)
        }

        // Sorts in descending order: for priorities a=1 and b=3, 3.compareTo(1) is positive, so
        // the priority 3 provider is tried first; equal priorities keep discovery order.
        val comparator = Comparator<Provider> { a, b ->
            b.annotation.priority.compareTo(a.annotation.priority)
        }

        newParamMap.forEach { (_, list) ->
            list.sortWith(comparator)
        }

        providers = newProviders
        providerParamsMap = newParamMap
    }

    @Synchronized
    override fun destroy() {
        if (destroyed.getAndSet(true)) return
        providers = emptyList()
        providerParamsMap = Collections.unmodifiableMap(mutableMapOf())
    }

    /**
     * Keys with no provider, or whose providers all fail or return null, are left out; extraParams
     * are copied last and replace any computed value with the same key.
     */
    override fun getParams(
        params: List<String>,
        extraParams: Map<String, String>
    ): Map<String, String> {
        val allParams = mutableMapOf<String, String>()

        for (param in params) {
            val list = providerParamsMap[param] ?: continue

            for (provider in list) {
                // Only the first non-null result counts; nulls and exceptions fall through to the
                // next provider.
                if (allParams.containsKey(param)) {
                    break
                }

                try {
                    // Invoked with no arguments, so a method that takes parameters throws here and
                    // is logged and skipped.
                    val result = provider.method.invoke(provider.provider)
                    if (result != null) {
                        allParams[provider.annotation.key] = stringUtils.toString(result)
                    }
                } catch (e: Exception) {
                    logger.warn("Error getting param:${param} ${e.message}")
                }
            }
        }

        allParams.putAll(extraParams)

        return allParams
    }

    /**
     * Returns the raw, unconverted value of the first provider that succeeds with a non-null
     * result, or null.
     */
    override fun getParam(param: String): Any? {
        val list = providerParamsMap[param] ?: return null
        var result: Any? = null
        for (provider in list) {
            if (result != null) {
                break
            }
            try {
                result = provider.method.invoke(provider.provider)
            } catch (e: Exception) {
                logger.warn("Error getting param:${param} ${e.message}")
            }
        }
        return result
    }
}
