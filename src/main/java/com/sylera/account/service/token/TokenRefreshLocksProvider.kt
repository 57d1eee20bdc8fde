package com.sylera.account.service.token

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [TokenRefreshLocks] from the component's own scope, or from the root scope
 * when the component has no scope of its own.
 */
class TokenRefreshLocksProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> TokenRefreshLocks {
    /**
     * Each call resolves TokenRefreshLocks afresh, so callers sharing locks rely on a single-style
     * definition to get one instance.
     */
    override fun invoke(): TokenRefreshLocks =
        if (component is KoinScopeComponent) {
            // Scoped components may receive a scope-local instance distinct from the root one.
            component.scope.get(TokenRefreshLocks::class, qualifier, parameters)
        } else {
            // Root scope fallback; a null parameters factory means no injection parameters are
            // passed.
            component.getKoin().scopeRegistry.rootScope.get(TokenRefreshLocks::class, qualifier, parameters)
        }
}
