package com.sylera.account

import com.dorritix.environmentbridge.Environment
import kotlinx.coroutines.flow.StateFlow

// Where an environment-scoped consumer gets the live environment.
interface EnvironmentSource {
    /**
     * Being a StateFlow, it always holds a current value that consumers can read synchronously.
     */
    val environment: StateFlow<Environment>
}
