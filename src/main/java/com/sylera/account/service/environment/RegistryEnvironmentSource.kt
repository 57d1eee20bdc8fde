package com.sylera.account.service.environment

import com.sylera.account.EnvironmentSource
import com.dorritix.environmentbridge.Environment

import kotlinx.coroutines.flow.StateFlow

/**
 * The [EnvironmentSource] backed by [EnvironmentRegistry.active], so it follows
 * environment swaps.
 */
class RegistryEnvironmentSource(registry: EnvironmentRegistry) :
    EnvironmentSource {
    /**
     * Shares the registry's flow directly, so swaps show up here with no extra wiring.
     */
    override val environment: StateFlow<Environment> = registry.active
}
