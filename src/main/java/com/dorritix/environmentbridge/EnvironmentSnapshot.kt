package com.dorritix.environmentbridge

/**
 * Snapshot of the active environment and its config.
 */
data class EnvironmentSnapshot(
    val environment: Environment,
    val config: Map<String, String>
)
