package com.sylera.account.service.token

import com.sylera.account.service.account.UserLogoutManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [UserLogoutManager] from the component's own scope, or from the root scope
 * when the component has no scope of its own.
 */
class UserLogoutManagerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> UserLogoutManager {
    /**
     * UserLogoutManager is resolved lazily per call, so the provider holds no instance of its own.
     */
    override fun invoke(): UserLogoutManager =
        if (component is KoinScopeComponent) {
            // Uses the component's own scope; a closed scope throws on lookup.
            component.scope.get(UserLogoutManager::class, qualifier, parameters)
        } else {
            // Components without a scope resolve from the root scope, which never sees scope-local
            // definitions.
            component.getKoin().scopeRegistry.rootScope.get(UserLogoutManager::class, qualifier, parameters)
        }
}
