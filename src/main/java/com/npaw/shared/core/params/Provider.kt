package com.npaw.shared.core.params

import java.lang.reflect.Method

/**
 * One annotated [method] of [provider] that gives the param named by [annotation].
 */
class Provider(val annotation: Param, val method: Method, val provider: Any)
