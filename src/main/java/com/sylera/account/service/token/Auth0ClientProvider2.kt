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
class Auth0ClientProvider2(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Auth0Client {
    /**
     * Same lookup as the other providers; nothing is cached, so a scoped definition may yield a
     * fresh instance per call.
     */
    override fun invoke(): Auth0Client =
        if (component is KoinScopeComponent) {
            // Only KoinScopeComponent carries a scope, hence the type check; resolution throws if
            // no Auth0Client definition matches the qualifier.
            component.scope.get(Auth0Client::class, qualifier, parameters)
        } else {
            // Root scope fallback for plain KoinComponent; a null qualifier selects the
            // unqualified definition.
            component.getKoin().scopeRegistry.rootScope.get(Auth0Client::class, qualifier, parameters)
        }
}
