package com.sylera.account.service.token

import com.sylera.account.EnvironmentAccounts
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [EnvironmentAccounts] from the component's own scope, or from the root scope
 * when the component has no scope of its own.
 */
class EnvironmentAccountsProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> EnvironmentAccounts {
    /**
     * EnvironmentAccounts is looked up again on every call; whether instances are shared depends
     * on the definition, not on this provider.
     */
    override fun invoke(): EnvironmentAccounts =
        if (component is KoinScopeComponent) {
            // Scoped lookup uses the same qualifier and parameters as the root path, so both
            // branches resolve the same definition key.
            component.scope.get(EnvironmentAccounts::class, qualifier, parameters)
        } else {
            // Root scope path for components lacking their own scope; throws if nothing matches.
            component.getKoin().scopeRegistry.rootScope.get(EnvironmentAccounts::class, qualifier, parameters)
        }
}
