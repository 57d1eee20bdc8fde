/*
 * Wraps one environment in a read-only state flow, so consumers such as EnvironmentAccounts
 * resolve every account against that single environment.
 */
package com.sylera.account

import com.dorritix.environmentbridge.Environment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// An [EnvironmentSource] whose environment never changes.
class FixedEnvironmentSource(initial: Environment) : EnvironmentSource {

    /**
     * No reference to the mutable flow is kept, so its value stays at the initial environment for
     * the life of this source.
     */
    override val environment: StateFlow<Environment> = MutableStateFlow(initial).asStateFlow()
}
