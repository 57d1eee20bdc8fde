package com.sylera.account.service.token

import com.sylera.account.service.account.DeviceAccountProvisioner
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [DeviceAccountProvisioner] from the component's own scope, or from the root scope
 * when the component has no scope of its own.
 */
class DeviceAccountProvisionerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> DeviceAccountProvisioner {
    /**
     * Each invocation performs a fresh Koin lookup for DeviceAccountProvisioner, so the returned
     * instance depends on how the definition is declared, single or factory.
     */
    override fun invoke(): DeviceAccountProvisioner =
        if (component is KoinScopeComponent) {
            // Resolves within the component's own scope; a closed scope or a missing definition
            // makes Koin throw rather than return null.
            component.scope.get(DeviceAccountProvisioner::class, qualifier, parameters)
        } else {
            // Without its own scope, the component resolves from the root scope, so scoped-only
            // definitions are not visible here.
            component.getKoin().scopeRegistry.rootScope.get(DeviceAccountProvisioner::class, qualifier, parameters)
        }
}
