package com.sylera.account.service.token

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [TokenRefreshScheduler] from the component's own scope, or from the root scope
 * when the component has no scope of its own.
 */
class TokenRefreshSchedulerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> TokenRefreshScheduler {
    /**
     * Lookup happens on every call, not at construction; the parameters factory, when present, is
     * invoked by Koin per resolution.
     */
    override fun invoke(): TokenRefreshScheduler =
        if (component is KoinScopeComponent) {
            // Scoped components resolve TokenRefreshScheduler from their own scope, which Koin
            // links to the root scope.
            component.scope.get(TokenRefreshScheduler::class, qualifier, parameters)
        } else {
            // Plain components use the root scope; an unmatched qualifier throws instead of
            // falling back to the unqualified definition.
            component.getKoin().scopeRegistry.rootScope.get(TokenRefreshScheduler::class, qualifier, parameters)
        }
}
