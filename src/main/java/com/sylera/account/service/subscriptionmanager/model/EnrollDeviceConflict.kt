/*
 * Serializable payload with an optional workspace name that defaults to null when absent.
 */
package com.sylera.account.service.subscriptionmanager.model

import kotlinx.serialization.Serializable

@Serializable
public data class EnrollDeviceConflict(val currentWorkspaceName: String? = null)
