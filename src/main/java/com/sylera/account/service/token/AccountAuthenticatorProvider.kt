package com.sylera.account.service.token

import com.sylera.account.service.account.AccountAuthenticator
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [AccountAuthenticator] from the component's own scope, or from the root scope
 * when the component has no scope of its own.
 */
class AccountAuthenticatorProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AccountAuthenticator {
    /**
     * Resolution is deferred until invoked, letting the provider be built before
     * AccountAuthenticator is registered; each call repeats the lookup.
     */
    override fun invoke(): AccountAuthenticator =
        if (component is KoinScopeComponent) {
            // Own scope first, for KoinScopeComponent only; a missing definition throws a Koin
            // resolution error.
            component.scope.get(AccountAuthenticator::class, qualifier, parameters)
        } else {
            // Components with no scope resolve from the root scope of the Koin instance they
            // return.
            component.getKoin().scopeRegistry.rootScope.get(AccountAuthenticator::class, qualifier, parameters)
        }
}
