package com.sylera.account.service.token

import com.sylera.account.service.auth0.Auth0Client
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [Auth0Client] from the component's own scope, or from the root scope
 * when the component has no scope of its own.
 */
class Auth0ClientProvider1(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Auth0Client {
    /**
     * Resolves on every call with no caching, so each invocation returns whatever the chosen scope
     * yields at that moment; the same qualifier and parameters factory are reused every time.
     */
    override fun invoke(): Auth0Client =
        if (component is KoinScopeComponent) {
            // A scoped component looks only in its own scope; Koin falls back to linked scopes but
            // a missing definition there throws.
            component.scope.get(Auth0Client::class, qualifier, parameters)
        } else {
            // Components without their own scope always resolve against the root scope, using the
            // global Koin instance the component reports.
            component.getKoin().scopeRegistry.rootScope.get(Auth0Client::class, qualifier, parameters)
        }
}
